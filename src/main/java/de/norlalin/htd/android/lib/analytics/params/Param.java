/*
 * A named analytics value whose equality and hash use only the name, so two params named "origin"
 * with different values are equal.
 */
package de.norlalin.htd.android.lib.analytics.params;

class Param {

    private final String name;
    private final Object value;

    Param(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Param param = (Param) o;

        // Null names are equal to each other; the value is never compared.
        return getName() != null ? getName().equals(param.getName()) : param.getName() == null;
    }

    @Override
    public int hashCode() {
        return getName() != null ? getName().hashCode() : 0;
    }
}
