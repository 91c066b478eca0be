/*
 * Registers packet payload types and codecs with Fabric's PayloadTypeRegistry through reflection,
 * so whichever of two static factory names exists for a direction is used. The registry's
 * two-argument register method is then found by name and called. Every reflective failure becomes
 * an IllegalStateException.
 */
package cn.renvotia.sync;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

final class NetworkCompat {
    private NetworkCompat() {
    }

    static void registerClientbound(Object type, Object codec) {
        register(true, type, codec);
    }

    static void registerServerbound(Object type, Object codec) {
        register(false, type, codec);
    }

    /**
     * The names are tried in order and the first one that exists wins; if neither exists, registry
     * stays null.
     */
    private static void register(boolean clientbound, Object type, Object codec) {
        String[] factories = clientbound
                ? new String[]{"clientboundPlay", "playS2C"}
                : new String[]{"serverboundPlay", "playC2S"};
        try {
            Object registry = null;
            for (String factory : factories) {
                try {
                    registry = PayloadTypeRegistry.class.getMethod(factory).invoke(null);
                    break;
                } catch (NoSuchMethodException e) {
                    // Try the next factory name.
                }
            }
            if (registry == null) {
                throw new NoSuchMethodException(String.join("/", factories));
            }
            // The first public method named register with two parameters is invoked, without
            // checking its parameter types.
            for (Method method : registry.getClass().getMethods()) {
                if (method.getName().equals("register") && method.getParameterCount() == 2) {
                    method.invoke(registry, type, codec);
                    return;
                }
            }
            throw new NoSuchMethodException("PayloadTypeRegistry.register");
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("无法注册云听歌网络包", exception);
        }
    }
}
