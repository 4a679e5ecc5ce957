// Stand-in for authlib's MinecraftSessionService: the two calls of the join handshake.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

import java.net.InetAddress;

/**
 * Neither method declares authlib's checked exceptions, such as AuthenticationException on
 * joinServer.
 */
public interface MinecraftSessionService {
    /** The client tells the session service it joins {@code serverId}; throws when the token is invalid. */
    void joinServer(GameProfile profile, String authenticationToken, String serverId);

    /** The server asks whether {@code user} joined {@code serverId}; null when not. */
    GameProfile hasJoinedServer(GameProfile user, String serverId, InetAddress address);
}
