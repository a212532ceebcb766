/*
 * Holds one address string together with two flags: whether it is selected, and whether it was
 * newly added. A new instance starts unselected and marked new. equals and hashCode cover the
 * number and both flags.
 */
package com.belrora.leonardocezary.smsimporter.model;

public class PhoneNumber {

    private String number;

    private boolean isSelected;

    private boolean isNewAdded;

    /**
     * The constructor sets isNewAdded to true; callers clear it with setNewAdded(false) when they
     * see the same number again.
     */
    public PhoneNumber(String number) {
        this.number = number;
        this.isSelected = false;
        this.isNewAdded = true;
    }

    public String getNumber() {
        return number;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setNewAdded(boolean newAdded) {
        isNewAdded = newAdded;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Two instances with the same number but different flags are not equal.
     */
    @Override
    public boolean equals(Object other){
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        PhoneNumber phoneNumber = (PhoneNumber) other;

        if (isSelected != phoneNumber.isSelected)
            return false;
        if (isNewAdded != phoneNumber.isNewAdded)
            return false;
        return number != null ? number.equals(phoneNumber.number) : phoneNumber.number == null;
    }

    /**
     * Both flags feed the hash, so calling setSelected or setNewAdded changes the value this
     * returns.
     */
    @Override
    public int hashCode() {
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + (isSelected ? 1 : 0);
        result = 31 * result + (isNewAdded ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PhoneNumber{" +
                "number='" + number + '\'' +
                ", isSelected=" + isSelected +
                ", isNewAdded=" + isNewAdded +
                '}';
    }
}
