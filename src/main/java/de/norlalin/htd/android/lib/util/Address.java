/*
 * A serializable postal address made of six string fields that all start empty. It can be copied
 * through the copy constructor or clone(), compared by value, and written out as an XML fragment.
 * equals and hashCode both cover all six fields. isEmpty checks five of them and leaves out
 * country.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;

public class Address implements Serializable, Cloneable{
	public String extra = "";
	public String zip = "";
	public String street = "";
	public String houseNr = "";
	public String country = "";
	public String addition = "";

	Address(){}

	/**
	 * Copies each field from addr, turning a null or empty source field into "" so that the copy
	 * never holds null. addr itself must not be null.
	 */
	Address(Address addr){
		extra = StringUtils.isEmpty(addr.extra)?"":String.copyValueOf(addr.extra.toCharArray());
		zip = StringUtils.isEmpty(addr.zip)?"":String.copyValueOf(addr.zip.toCharArray());
		street = StringUtils.isEmpty(addr.street)?"":String.copyValueOf(addr.street.toCharArray());
		houseNr = StringUtils.isEmpty(addr.houseNr)?"":String.copyValueOf(addr.houseNr.toCharArray());
		country = StringUtils.isEmpty(addr.country)?"":String.copyValueOf(addr.country.toCharArray());
		addition = StringUtils.isEmpty(addr.addition)?"":String.copyValueOf(addr.addition.toCharArray());
	}

	/**
	 * Wraps plz, ort, strasse, hausNr and land child elements, in that order, inside an adresse
	 * element. The ort element takes its text from extra. The addition field and the htd argument
	 * are not used in the output.
	 */
	public String toXml(boolean htd){
		return XmlUtil.element("adresse", 

				XmlUtil.element("plz", zip) +
				XmlUtil.element("ort", extra)+
				XmlUtil.element("strasse", street)+
				XmlUtil.element("hausNr", houseNr)+
				XmlUtil.element("land", country)

				);

	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Address address = (Address) o;

		// Each field comparison treats two nulls as equal and a null against a non-null value as
		// unequal, so null fields are handled without throwing.
		if (extra != null ? !extra.equals(address.extra) : address.extra != null) return false;
		if (zip != null ? !zip.equals(address.zip) : address.zip != null) return false;
		if (street != null ? !street.equals(address.street) : address.street != null) return false;
		if (houseNr != null ? !houseNr.equals(address.houseNr) : address.houseNr != null) return false;
		if (country != null ? !country.equals(address.country) : address.country != null) return false;
		return addition != null ? addition.equals(address.addition) : address.addition == null;

	}

	@Override
	public int hashCode() {
		// Combines the hashes of the same six fields that equals compares, using the usual 31
		// multiplier, with null counting as 0. Objects that are equal therefore always get the
		// same hash.
		int result = extra != null ? extra.hashCode() : 0;
		result = 31 * result + (zip != null ? zip.hashCode() : 0);
		result = 31 * result + (street != null ? street.hashCode() : 0);
		result = 31 * result + (houseNr != null ? houseNr.hashCode() : 0);
		result = 31 * result + (country != null ? country.hashCode() : 0);
		result = 31 * result + (addition != null ? addition.hashCode() : 0);
		return result;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone makes a field-by-field copy that shares the same String references with
			// the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isEmpty() {
		// country is not part of this check, so an address that has only a country set still
		// counts as empty.
		boolean res = StringUtils.isEmpty(zip)
				&& StringUtils.isEmpty(extra)
				&& StringUtils.isEmpty(street)
				&& StringUtils.isEmpty(houseNr)
				&& StringUtils.isEmpty(addition);
		return res;
	}

}
