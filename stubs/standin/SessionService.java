// Stand-in for Mojang's session service (a sign-in service): issues a token per premium account,
// records joinServer for a valid token and answers hasJoinedServer from what it recorded.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionService implements MinecraftSessionService {
    private final Map<String, GameProfile> tokens = new ConcurrentHashMap<>();
    private final Map<String, GameProfile> joins = new ConcurrentHashMap<>();

    /** The premium profile of {@code name}: its UUID is stable per name, unlike the offline one. */
    public GameProfile premiumProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("Premium:" + name.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8)), name);
    }

    /** A launcher session token for {@code profile}. */
    public String issueToken(GameProfile profile) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, profile);
        return token;
    }

    @Override
    public void joinServer(GameProfile profile, String authenticationToken, String serverId) {
        GameProfile owner = tokens.get(authenticationToken);
        // Throws IllegalStateException where authlib's joinServer throws AuthenticationException.
        if (owner == null || !owner.getId().equals(profile.getId())) {
            throw new IllegalStateException("Invalid session token");
        }
        joins.put(key(owner.getName(), serverId), owner);
    }

    @Override
    public GameProfile hasJoinedServer(GameProfile user, String serverId, InetAddress address) {
        // The address is ignored; authlib sends it when it is not null.
        return joins.get(key(user.getName(), serverId));
    }

    private static String key(String name, String serverId) {
        return name.toLowerCase(Locale.ROOT) + "/" + serverId;
    }
}
