/* Stand-in for androidx.media3 (not served here): a GL program without a GPU; it keeps what is set on it so it can be read back. */
package androidx.media3.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlProgram {
    private final String vertexShader;
    private final String fragmentShader;
    private final Map<String, Float> floatUniforms = new HashMap<>();
    private final Map<String, float[]> floatsUniforms = new HashMap<>();
    private final Map<String, float[]> attributes = new HashMap<>();
    private final Map<String, Integer> samplerTexIds = new HashMap<>();
    private boolean deleted;

    /** Keeps the shader sources; nothing is compiled. */
    public GlProgram(String vertexShader, String fragmentShader) {
        if (vertexShader == null || fragmentShader == null) {
            throw new IllegalArgumentException("shader source is null");
        }
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void use() {
        checkNotDeleted();
    }

    public void setSamplerTexIdUniform(String name, int texId, int texUnit) {
        checkNotDeleted();
        samplerTexIds.put(name, texId);
    }

    public void setFloatUniform(String name, float value) {
        checkNotDeleted();
        floatUniforms.put(name, value);
    }

    public void setFloatsUniform(String name, float[] value) {
        checkNotDeleted();
        floatsUniforms.put(name, value.clone());
    }

    public void setBufferAttribute(String name, float[] values, int elementSize) {
        checkNotDeleted();
        if (elementSize <= 0 || values.length % elementSize != 0) {
            throw new IllegalArgumentException(
                    name + ": " + values.length + " values are not a whole number of " + elementSize + "-element vectors");
        }
        attributes.put(name, values.clone());
    }

    public void bindAttributesAndUniforms() {
        checkNotDeleted();
    }

    public void delete() {
        deleted = true;
    }

    /** The value last set with {@link #setFloatUniform}. */
    public float getFloatUniform(String name) {
        return get(floatUniforms, name, "float uniform");
    }

    /** A copy of the values last set with {@link #setFloatsUniform}. */
    public float[] getFloatsUniform(String name) {
        return get(floatsUniforms, name, "float[] uniform").clone();
    }

    /** A copy of the values last set with {@link #setBufferAttribute}. */
    public float[] getAttribute(String name) {
        return get(attributes, name, "attribute").clone();
    }

    /** The texture id last set with {@link #setSamplerTexIdUniform}. */
    public int getSamplerTexId(String name) {
        return get(samplerTexIds, name, "sampler");
    }

    private <T> T get(Map<String, T> values, String name, String what) {
        checkNotDeleted();
        T value = values.get(name);
        if (value == null) {
            throw new IllegalArgumentException(what + " " + name + " was never set");
        }
        return value;
    }

    private void checkNotDeleted() {
        if (deleted) {
            throw new IllegalStateException("GlProgram used after delete()");
        }
    }
}
