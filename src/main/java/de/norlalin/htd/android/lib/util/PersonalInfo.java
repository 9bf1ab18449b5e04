/*
 * Mutable bean of a customer's personal data; the text fields start as "" and the birth date as
 * null, and the copy constructor carries all five values into a new object.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Date;

/**
 * A customer's name, salutation, e-mail and birth date.
 */
public class PersonalInfo {

    private String name = "";
    private String firstName = "";
    private String salutation = "";
    private String email = "";
    private Date birthDate = null;

    public PersonalInfo() {
    }

    /**
     * The Date is copied by reference, so both objects share one Date instance and a change made
     * to it through one shows in the other; the strings are immutable and need no copy.
     */
    public PersonalInfo(PersonalInfo other) {
        name = other.name;
        firstName = other.firstName;
        salutation = other.salutation;
        email = other.email;
        birthDate = other.birthDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }
}
