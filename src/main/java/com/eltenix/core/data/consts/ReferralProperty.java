/*
 * Works as an open enum of referral labels: six predefined constants map readable names to the
 * stored property names, and Custom creates any other label. Equality by name lets these objects
 * serve as HashMap keys.
 */
package com.eltenix.core.data.consts;

public class ReferralProperty {
    public static final ReferralProperty RFReferral = new ReferralProperty("referral");
    public static final ReferralProperty RFSource = new ReferralProperty("publisher");
    public static final ReferralProperty RFMedium = new ReferralProperty("subplacement");
    public static final ReferralProperty RFContent = new ReferralProperty("subad");
    public static final ReferralProperty RFCampaign = new ReferralProperty("subcampaign");
    public static final ReferralProperty RFTerm = new ReferralProperty("subkeyword");

    private String propertyName;


    private ReferralProperty(String propertyName) {
        // Null becomes an empty name, so getPropertyName never returns null.
        if (propertyName != null) {
            this.propertyName = propertyName;
        } else {
            this.propertyName = "";
        }
    }

    public String getPropertyName() {
        return propertyName;
    }

    public static ReferralProperty Custom(String propertyName) {
        // Each call makes a new instance, but equality by name keeps repeated Custom calls
        // interchangeable as map keys.
        return new ReferralProperty(propertyName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralProperty that = (ReferralProperty) o;

        // Two instances are equal when their names match, so Custom("publisher") equals RFSource.
        return propertyName != null ? propertyName.equals(that.propertyName) : that.propertyName == null;

    }

    @Override
    public int hashCode() {
        return propertyName != null ? propertyName.hashCode() : 0;
    }
}
