/*
 * Open set of social networks: predefined constants carry short network codes, and Custom wraps
 * any other name. Unlike ReferralProperty, it defines no equals or hashCode. Two instances with
 * the same name therefore compare by identity, and Custom("fb") is not equal to Facebook.
 */
package com.eltenix.core.data.consts;

public class SocialNetwork {
    public static final SocialNetwork Vk = new SocialNetwork("vk");
    public static final SocialNetwork Twitter = new SocialNetwork("tw");
    public static final SocialNetwork Facebook = new SocialNetwork("fb");
    public static final SocialNetwork GooglePlus = new SocialNetwork("gp");
    public static final SocialNetwork WhatsApp = new SocialNetwork("wp");
    public static final SocialNetwork Viber = new SocialNetwork("vb");
    public static final SocialNetwork Evernote = new SocialNetwork("en");
    public static final SocialNetwork GoogleMail = new SocialNetwork("gm");
    public static final SocialNetwork LinkedIn = new SocialNetwork("in");
    public static final SocialNetwork Pinterest = new SocialNetwork("pi");
    public static final SocialNetwork Qzone = new SocialNetwork("qq");
    public static final SocialNetwork Reddit = new SocialNetwork("rt");
    public static final SocialNetwork Renren = new SocialNetwork("rr");
    public static final SocialNetwork Tumblr = new SocialNetwork("tb");

    private String networkName;

    private SocialNetwork(String networkName) {
        // Null becomes an empty name, so getNetworkName never returns null.
        if (networkName != null) {
            this.networkName = networkName;
        } else {
            this.networkName = "";
        }
    }

    public String getNetworkName() {
        return networkName;
    }

    public static SocialNetwork Custom(String networkName) {
        // Returns a new instance on every call, so repeated Custom calls with one name give
        // distinct objects.
        return new SocialNetwork(networkName);
    }
}
