// Stand-in for Minecraft's client user: the launcher's profile and session token.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

public class User {
    private final GameProfile profile;
    private final String accessToken;

    public User(GameProfile profile, String accessToken) {
        this.profile = profile;
        this.accessToken = accessToken;
    }

    public String m_92547_() {
        return accessToken;
    }

    public GameProfile m_92548_() {
        return profile;
    }
}
