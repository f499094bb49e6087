package com.obterex.sdk.account;

/**
 * The ways a player signs in. Each type names its group, the social type string of its helper
 * (com.obterex.sdk.social.<type>.Obterex<Type>Helper), the two-letter platform that prefixes its
 * platform ids ("fb:42") and the passport method that signs in with it.
 */
public enum ObterexAccountType {
    Express(Group.Express, "express", null, "express_signin"),
    Email(Group.Email, "email", null, "signin"),
    Facebook(Group.Social, "facebook", "fb", "sns_signin"),
    GooglePlus(Group.Social, "googleplus", "gp", "sns_signin"),
    VK(Group.Social, "vk", "vk", "sns_signin"),
    WeChat(Group.Social, "wechat", "wc", "sns_signin");

    public enum Group {
        Express, Email, Social
    }

    private final Group group;
    private final String socialType;
    private final String socialPlatform;
    private final String api;

    ObterexAccountType(Group group, String socialType, String socialPlatform, String api) {
        this.group = group;
        this.socialType = socialType;
        this.socialPlatform = socialPlatform;
        this.api = api;
    }

    public Group getGroup() {
        return group;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getSocialPlatform() {
        return socialPlatform;
    }

    public String getApi() {
        return api;
    }

    /**
     * The type whose lower-cased name is s, e.g. "googleplus" gives GooglePlus; null for any other
     * string.
     */
    public static ObterexAccountType fromString(String s) {
        for (ObterexAccountType type : values()) {
            if (type.name().toLowerCase().equals(s)) {
                return type;
            }
        }
        return null;
    }
}
