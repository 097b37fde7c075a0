// Stand-in for the Flutter engine's FlutterJNI: attachment state and the textures it was asked to unregister.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

public class FlutterJNI {
    private boolean attached;
    /** Ids passed to unregisterTexture, for the engine's side to read. */
    public final List<Long> unregisteredTextures = new ArrayList<>();

    public void attachToNative() {
        attached = true;
    }

    public boolean isAttached() {
        return attached;
    }

    public void unregisterTexture(long textureId) {
        unregisteredTextures.add(textureId);
    }
}
