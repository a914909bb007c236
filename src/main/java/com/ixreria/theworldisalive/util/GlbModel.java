/*
 * Parses a binary glTF file held fully in memory into triangle meshes, skin data and pre-sampled
 * animations. read() checks the header, splits the JSON and binary chunks and hands both to the
 * private constructor, which builds the meshes, the node parent table and the first skin's joint
 * list, then samples every animation at once. Every numeric read goes through accessor(), which
 * resolves an accessor and its buffer view into bounds-checked offsets in the binary chunk, and
 * Accessor.get decodes single components. Animation sampling resets the node pose each frame,
 * applies the channels through Channel.sample and composes world matrices through the memoizing
 * world().
 */
package com.ixreria.theworldisalive.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binary glTF 2.0 (.glb) reader: the first primitive of every mesh as interleaved
 * position, UV and normal, the first skin with its joint attributes, animations sampled
 * into skinning matrices, and the custom JSON the exporter stores in extras.
 */
public final class GlbModel {
    /**
     * Header magic and chunk type tags, compared against ints read little-endian from the file.
     */
    private static final int MAGIC = 0x46546C67, JSON_CHUNK = 0x4E4F534A, BIN_CHUNK = 0x004E4942;
    /**
     * Three position, two UV and three normal floats; every vertex count in this class is an array
     * length divided by this.
     */
    private static final int FLOATS_PER_VERTEX = 8;
    /**
     * Size caps checked before arrays are allocated; MAX_INDICES also caps the count of any
     * accessor in accessor().
     */
    private static final int MAX_VERTICES = 1_000_000, MAX_INDICES = 3_000_000;
    // Animations carry no frame rate in glTF; an "fps" in the animation's extras overrides this.
    private static final int DEFAULT_FPS = 30;
    /**
     * Caps the sampled matrix array at 32 Mi floats; with 64 joints (1024 floats per frame) that
     * allows at most 32768 frames.
     */
    private static final long MAX_MATRIX_FLOATS = 32L * 1024L * 1024L;

    /** One animation sampled at fps: frames, then joints in skin order, then 16 row-major floats. */
    public record Animation(int frames, int fps, float[] matrices) {
    }

    /** The first primitive of one glTF mesh. */
    public static final class Mesh {
        private final float[] vertices;
        private final int[] indices;
        /**
         * The primitive's raw JSON is kept so skinAttribute can look up its JOINTS_ and WEIGHTS_
         * accessors after construction.
         */
        private final JsonObject primitive;

        private Mesh(float[] vertices, int[] indices, JsonObject primitive) {
            this.vertices = vertices;
            this.indices = indices;
            this.primitive = primitive;
        }

        /** Eight floats per vertex, x, y, z, u, v, nx, ny, nz, in the file's vertex order. */
        public float[] vertices() {
            // The array itself is returned: callers read it inside per-vertex loops.
            return vertices;
        }

        /**
         * Triangle corners in groups of three when read from an index accessor; a non-indexed
         * primitive gets 0 to count - 1.
         */
        public int[] indices() {
            return indices;
        }

        /** Positions only, three floats per vertex. */
        public float[] positions() {
            // Copies the first three of each eight floats into a new array, so vertex 2's floats
            // 16-18 land in slots 6-8.
            int count = vertices.length / FLOATS_PER_VERTEX;
            float[] xyz = new float[count * 3];
            for (int vertex = 0; vertex < count; vertex++) {
                System.arraycopy(vertices, vertex * FLOATS_PER_VERTEX, xyz, vertex * 3, 3);
            }
            return xyz;
        }

        /**
         * The shared JSON object itself, not a copy.
         */
        public JsonObject primitive() {
            return primitive;
        }
    }

    private final JsonObject json;
    private final ByteBuffer bin;
    /**
     * An absent "nodes" becomes an empty array, so node lookups see zero nodes instead of null.
     */
    private final JsonArray nodes;
    private final Mesh[] meshes;
    /**
     * skinJoints holds node indices in skin order; parents is indexed by node and holds -1 for
     * roots.
     */
    private final int[] skinJoints, parents;
    /**
     * Animations keyed by name in file order, or an immutable empty map when there is no skin.
     */
    private final Map<String, Animation> animations;

    /**
     * Any runtime exception thrown here on a wrongly shaped JSON value (a missing key, an index
     * out of range) is turned into an IOException by read().
     */
    private GlbModel(JsonObject json, ByteBuffer bin) throws IOException {
        this.json = json;
        this.bin = bin;
        this.nodes = json.has("nodes") ? json.getAsJsonArray("nodes") : new JsonArray();
        JsonArray meshList = json.has("meshes") ? json.getAsJsonArray("meshes") : new JsonArray();
        meshes = new Mesh[meshList.size()];
        for (int i = 0; i < meshes.length; i++) {
            meshes[i] = readMesh(meshList.get(i).getAsJsonObject());
        }
        // parents and skinJoints must both be assigned before readAnimations, whose sampling walks
        // the hierarchy from each joint.
        parents = readParents();
        JsonArray skins = json.has("skins") ? json.getAsJsonArray("skins") : new JsonArray();
        // Only the first skin is used; a model without one has no joints and no animations.
        skinJoints = skins.isEmpty() ? new int[0] : nodeList(skins.get(0).getAsJsonObject().getAsJsonArray("joints"));
        animations = skins.isEmpty() ? Map.of() : readAnimations(skins.get(0).getAsJsonObject());
    }

    public static GlbModel read(InputStream in) throws IOException {
        if (in == null) throw new IOException("Missing GLB stream");
        // The whole stream is read into one array; GLB integers and floats are little-endian.
        ByteBuffer data = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        // Header: magic "glTF", version 2, total length; then chunks of length, type and data.
        if (data.remaining() < 20 || data.getInt(0) != MAGIC) throw new IOException("Not a GLB file");
        if (data.getInt(4) != 2) throw new IOException("Unsupported glTF version " + data.getInt(4));
        // The declared total length is read unsigned; bytes past it are ignored, and 20 is the
        // 12-byte header plus one 8-byte chunk header.
        long length = Integer.toUnsignedLong(data.getInt(8));
        if (length > data.capacity() || length < 20) throw new IOException("Truncated GLB file");
        JsonObject json = null;
        ByteBuffer bin = null;
        int offset = 12;
        // The loop ends when fewer than 8 bytes remain for another chunk header.
        while (offset + 8 <= length) {
            long chunkLength = Integer.toUnsignedLong(data.getInt(offset));
            int type = data.getInt(offset + 4);
            // Computed in long, so a chunk length near the unsigned 32-bit maximum cannot wrap
            // past the check.
            if (offset + 8 + chunkLength > length) throw new IOException("Truncated GLB chunk");
            // Data starts after the 8-byte chunk header; the next chunk starts after the data
            // rounded up to four bytes, so a 13-byte chunk advances 16.
            int start = offset + 8;
            if (json == null) {
                // The JSON chunk must come first.
                if (type != JSON_CHUNK) throw new IOException("GLB does not start with JSON");
                // The wrapped array starts at offset zero, so buffer positions are array indices.
                String text = new String(data.array(), start, (int) chunkLength, StandardCharsets.UTF_8);
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException exception) {
                    throw new IOException("Invalid GLB JSON: " + exception.getMessage(), exception);
                }
            } else if (type == BIN_CHUNK && bin == null) {
                // Only the first binary chunk after the JSON is kept; the slice shares the file's
                // bytes and needs its own byte order because a slice starts big-endian.
                bin = data.slice(start, (int) chunkLength).order(ByteOrder.LITTLE_ENDIAN);
            }
            // Chunks are padded to four bytes; unknown chunk types are skipped.
            offset = start + (int) ((chunkLength + 3) & ~3L);
        }
        if (json == null) throw new IOException("GLB has no JSON chunk");
        try {
            // A file without a binary chunk gets an empty buffer, so any accessor backed by a
            // non-empty buffer view fails its bounds check while view-less accessors still read as
            // zeros.
            return new GlbModel(json, bin == null ? ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN) : bin);
        } catch (RuntimeException exception) {
            // Wrong JSON shapes (a string where an object belongs, and so on) surface as IOException.
            throw new IOException("Malformed glTF: " + exception, exception);
        }
    }

    /** Reads a numeric array of exactly {@code length} finite values from a custom JSON object. */
    public static float[] array(JsonObject node, String key, int length) throws IOException {
        // A null object, a missing key or a non-array value are all reported as missing.
        if (node == null || !node.has(key) || !node.get(key).isJsonArray()) throw new IOException("Missing " + key);
        JsonArray values = node.getAsJsonArray(key);
        if (values.size() != length) throw new IOException("Expected " + length + " values in " + key + ", found " + values.size());
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            JsonElement value = values.get(i);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IOException("Non-numeric " + key);
            out[i] = value.getAsFloat();
            // A number beyond float range, such as 1e39, becomes infinite in getAsFloat and is
            // rejected here.
            if (!Float.isFinite(out[i])) throw new IOException("Non-finite " + key);
        }
        return out;
    }

    public int meshCount() {
        return meshes.length;
    }

    /**
     * An index outside 0 to meshCount() - 1 throws ArrayIndexOutOfBoundsException.
     */
    public Mesh mesh(int index) {
        return meshes[index];
    }

    /** Node index of every joint of the first skin, in the order JOINTS_n refers to them. */
    public int[] skinJoints() {
        return skinJoints;
    }

    /** Parent node index of every node, -1 for a root. */
    public int[] parents() {
        return parents;
    }

    /** The extras of the node named "physics", where the exporter stores the rig's custom data. */
    public JsonObject physics() throws IOException {
        // The first node named "physics" whose extras is an object wins; same-named nodes without
        // object extras are passed over.
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject();
            if (node.has("name") && "physics".equals(node.get("name").getAsString()) && node.has("extras")
                    && node.get("extras").isJsonObject()) {
                return node.getAsJsonObject("extras");
            }
        }
        throw new IOException("GLB has no physics node");
    }

    /** JOINTS_0, JOINTS_1... of the first mesh, {@code influences} per vertex, as skin joint indices. */
    public int[] jointAttributes(int influences) throws IOException {
        // Joints are read raw (not normalized) and weights normalized; both arrays hold influences
        // slots per vertex, vertex v's slot c at v * influences + c.
        float[] joints = skinAttribute("JOINTS_", influences, false);
        float[] weights = skinAttribute("WEIGHTS_", influences, true);
        int[] out = new int[joints.length];
        for (int i = 0; i < out.length; i++) {
            // The cast is exact because joint indices come from integer component types and are
            // read unscaled.
            out[i] = (int) joints[i];
            // A slot with no weight may name any joint; a weighted slot must name one of the skin's.
            if (weights[i] != 0 && (out[i] < 0 || out[i] >= skinJoints.length)) throw new IOException("Joint index outside skin");
        }
        return out;
    }

    /** WEIGHTS_0, WEIGHTS_1... of the first mesh, laid out like {@link #jointAttributes}. */
    public float[] weightAttributes(int influences) throws IOException {
        // Unsigned byte weights flagged normalized come back scaled, 255 as 1.0 and 0 as 0.
        return skinAttribute("WEIGHTS_", influences, true);
    }

    /** An accessor's values as floats, normalized integers scaled to 0..1 (or -1..1). */
    public float[] floats(int accessorIndex, int components) throws IOException {
        // The component count must match the accessor's type exactly; only accessors flagged
        // normalized are scaled, so a normalized unsigned short of 65535 reads as 1.0.
        Accessor accessor = accessor(accessorIndex, components);
        float[] out = new float[accessor.count * components];
        for (int element = 0; element < accessor.count; element++) {
            for (int c = 0; c < components; c++) out[element * components + c] = (float) accessor.get(element, c, true);
        }
        return out;
    }

    /** An accessor's values as whole numbers. */
    public int[] ints(int accessorIndex, int components) throws IOException {
        // Reads unscaled and rejects any fractional or out-of-int-range value, such as a float 2.5
        // or an unsigned int of 3000000000.
        Accessor accessor = accessor(accessorIndex, components);
        int[] out = new int[accessor.count * components];
        for (int element = 0; element < accessor.count; element++) {
            for (int c = 0; c < components; c++) {
                double value = accessor.get(element, c, false);
                if (value != Math.rint(value) || Math.abs(value) > Integer.MAX_VALUE) throw new IOException("Accessor " + accessorIndex + " is not integral");
                out[element * components + c] = (int) value;
            }
        }
        return out;
    }

    public Map<String, Animation> animations() {
        return animations;
    }

    /**
     * Builds the interleaved vertex array from POSITION, TEXCOORD_0 and NORMAL, then reads or
     * synthesizes the index list.
     */
    private Mesh readMesh(JsonObject mesh) throws IOException {
        JsonArray primitives = mesh.getAsJsonArray("primitives");
        if (primitives == null || primitives.isEmpty()) throw new IOException("Mesh without primitives");
        // Only the first primitive of a mesh is read.
        JsonObject primitive = primitives.get(0).getAsJsonObject();
        // In glTF, mode 4 is a triangle list and an absent mode means the same.
        if (primitive.has("mode") && primitive.get("mode").getAsInt() != 4) throw new IOException("Only triangle meshes are supported");
        JsonObject attributes = primitive.getAsJsonObject("attributes");
        if (attributes == null || !attributes.has("POSITION")) throw new IOException("Mesh without positions");
        Accessor positions = accessor(attributes.get("POSITION").getAsInt(), 3);
        int count = positions.count;
        // Checked before allocating count * 8 floats.
        if (count > MAX_VERTICES) throw new IOException("Too many vertices: " + count);
        Accessor uvs = attributes.has("TEXCOORD_0") ? accessor(attributes.get("TEXCOORD_0").getAsInt(), 2) : null;
        Accessor normals = attributes.has("NORMAL") ? accessor(attributes.get("NORMAL").getAsInt(), 3) : null;
        // && binds tighter than ||, so a count mismatch in either optional attribute throws.
        if (uvs != null && uvs.count != count || normals != null && normals.count != count) throw new IOException("Vertex attribute counts differ");
        float[] vertices = new float[count * FLOATS_PER_VERTEX];
        for (int vertex = 0; vertex < count; vertex++) {
            int v = vertex * FLOATS_PER_VERTEX;
            for (int c = 0; c < 3; c++) {
                // Positions, normals and UVs pass normalize = true, so quantized attributes
                // flagged normalized are scaled to their unit range.
                vertices[v + c] = (float) positions.get(vertex, c, true);
                // Missing normals stay zero; missing UVs map to the texture's corner.
                if (normals != null) vertices[v + 5 + c] = (float) normals.get(vertex, c, true);
            }
            if (uvs != null) {
                vertices[v + 3] = (float) uvs.get(vertex, 0, true);
                vertices[v + 4] = (float) uvs.get(vertex, 1, true);
            }
        }
        int[] indices;
        if (primitive.has("indices")) {
            // Read as whole numbers from a scalar accessor; a float accessor holding 2.5 is
            // rejected.
            indices = ints(primitive.get("indices").getAsInt(), 1);
            // A count that is not a multiple of three, such as 7, cannot form whole triangles.
            if (indices.length > MAX_INDICES || indices.length % 3 != 0) throw new IOException("Invalid index count " + indices.length);
            // Every index must address one of the count vertices just read.
            for (int index : indices) if (index < 0 || index >= count) throw new IOException("Index outside vertex buffer");
        } else {
            // A non-indexed primitive lists its triangles in vertex order.
            indices = new int[count];
            for (int i = 0; i < count; i++) indices[i] = i;
        }
        return new Mesh(vertices, indices, primitive);
    }

    /**
     * Fills count * influences floats from four-component sets named prefix + 0, prefix + 1 and so
     * on.
     */
    private float[] skinAttribute(String prefix, int influences, boolean normalize) throws IOException {
        if (meshes.length == 0 || influences <= 0) throw new IOException("No skinned mesh");
        // Skin attributes belong to the first mesh, the one callers pair them with.
        JsonObject attributes = meshes[0].primitive.getAsJsonObject("attributes");
        // The vertex count comes from the first mesh, so each set's accessor must have exactly
        // that many elements.
        int count = meshes[0].vertices.length / FLOATS_PER_VERTEX;
        if (!attributes.has(prefix + 0)) throw new IOException("Mesh has no " + prefix + 0);
        float[] out = new float[count * influences];
        // Sets of four: JOINTS_0 fills slots 0-3, JOINTS_1 slots 4-7. Missing later sets stay zero
        // (no weight), and sets beyond the requested slots are ignored.
        for (int set = 0; set * 4 < influences; set++) {
            // Reading stops at the first missing set, so JOINTS_2 is never read when JOINTS_1 is
            // absent.
            if (!attributes.has(prefix + set)) break;
            Accessor accessor = accessor(attributes.get(prefix + set).getAsInt(), 4);
            if (accessor.count != count) throw new IOException(prefix + set + " count differs from vertices");
            for (int vertex = 0; vertex < count; vertex++) {
                // With influences 6, set 1 fills slots 4 and 5 and its third and fourth components
                // are dropped.
                for (int c = 0; c < 4 && set * 4 + c < influences; c++) {
                    out[vertex * influences + set * 4 + c] = (float) accessor.get(vertex, c, normalize);
                }
            }
        }
        return out;
    }

    /**
     * Builds the parent table from each node's children list; nodeList checks every child index
     * lies inside the node array.
     */
    private int[] readParents() throws IOException {
        int[] parent = new int[nodes.size()];
        Arrays.fill(parent, -1);
        for (int node = 0; node < parent.length; node++) {
            JsonObject object = nodes.get(node).getAsJsonObject();
            if (!object.has("children")) continue;
            for (int child : nodeList(object.getAsJsonArray("children"))) {
                // Rejects a child already claimed, including one listed twice, and a node that
                // lists itself.
                if (parent[child] != -1 || child == node) throw new IOException("Node " + child + " has two parents");
                parent[child] = node;
            }
        }
        // Walking up from every node must reach a root, or the hierarchy has a cycle.
        for (int node = 0; node < parent.length; node++) {
            // A chain longer than the node count must revisit a node: with 0 parenting 1 and 1
            // parenting 0, the walk from 0 passes three steps with two nodes and throws.
            int steps = 0;
            for (int up = parent[node]; up != -1; up = parent[up]) {
                if (++steps > parent.length) throw new IOException("Node hierarchy has a cycle");
            }
        }
        return parent;
    }

    private int[] nodeList(JsonArray list) throws IOException {
        if (list == null) throw new IOException("Missing node list");
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            // A non-numeric entry throws at getAsInt, which read() reports as malformed glTF.
            out[i] = list.get(i).getAsInt();
            if (out[i] < 0 || out[i] >= nodes.size()) throw new IOException("Node index outside model");
        }
        return out;
    }

    /**
     * Builds one Matrix4f per joint from the inverse bind matrices, then samples every animation
     * with them.
     */
    private Map<String, Animation> readAnimations(JsonObject skin) throws IOException {
        JsonArray list = json.has("animations") ? json.getAsJsonArray("animations") : new JsonArray();
        Map<String, Animation> out = new LinkedHashMap<>();
        if (list.isEmpty()) return out;
        int joints = skinJoints.length;
        float[] inverseBind = new float[joints * 16];
        if (skin.has("inverseBindMatrices")) {
            // Read as MAT4 accessor values; one sixteen-float matrix per joint is required.
            inverseBind = floats(skin.get("inverseBindMatrices").getAsInt(), 16);
            if (inverseBind.length != joints * 16) throw new IOException("Inverse bind matrix count differs from joints");
        } else {
            // Without inverse bind matrices each joint's is the identity.
            for (int j = 0; j < joints; j++) new Matrix4f().get(inverseBind, j * 16);
        }
        Matrix4f[] binds = new Matrix4f[joints];
        // JOML reads these sixteen floats column-major, the order glTF stores matrices in.
        for (int j = 0; j < joints; j++) binds[j] = new Matrix4f().set(inverseBind, j * 16);
        for (int index = 0; index < list.size(); index++) {
            JsonObject animation = list.get(index).getAsJsonObject();
            // An unnamed animation is keyed "animation_" plus its index; a later animation with a
            // duplicate name replaces the earlier one.
            String name = animation.has("name") ? animation.get("name").getAsString() : "animation_" + index;
            out.put(name, sample(animation, binds));
        }
        return out;
    }

    /** Samples one animation at its frame rate into joint world × inverse bind matrices. */
    private Animation sample(JsonObject animation, Matrix4f[] binds) throws IOException {
        int fps = DEFAULT_FPS;
        if (animation.has("extras") && animation.getAsJsonObject("extras").has("fps")) {
            // An "fps" outside 1 to 240 is rejected.
            fps = animation.getAsJsonObject("extras").get("fps").getAsInt();
            if (fps < 1 || fps > 240) throw new IOException("Invalid animation fps");
        }
        JsonArray samplerList = animation.getAsJsonArray("samplers");
        JsonArray channels = animation.getAsJsonArray("channels");
        if (samplerList == null || channels == null) throw new IOException("Animation without samplers or channels");
        Channel[] tracks = new Channel[channels.size()];
        float duration = 0;
        for (int i = 0; i < tracks.length; i++) {
            JsonObject channel = channels.get(i).getAsJsonObject();
            JsonObject target = channel.getAsJsonObject("target");
            String path = target.get("path").getAsString();
            // Rotations are quaternions of four floats, translation and scale three; any other
            // path gets width 0 and is skipped.
            int width = path.equals("rotation") ? 4 : path.equals("translation") || path.equals("scale") ? 3 : 0;
            // Morph weights and targets without a node move no joint.
            if (width == 0 || !target.has("node")) continue;
            int node = target.get("node").getAsInt();
            if (node < 0 || node >= nodes.size()) throw new IOException("Animation targets a missing node");
            // A sampler index outside the sampler list throws and is reported by read() as
            // malformed glTF.
            JsonObject sampler = samplerList.get(channel.get("sampler").getAsInt()).getAsJsonObject();
            float[] times = floats(sampler.get("input").getAsInt(), 1);
            float[] values = floats(sampler.get("output").getAsInt(), width);
            String interpolation = sampler.has("interpolation") ? sampler.get("interpolation").getAsString() : "LINEAR";
            boolean cubic = interpolation.equals("CUBICSPLINE");
            // A cubic-spline sampler stores three entries per key, so ten rotation keys need 120
            // output floats.
            if (times.length == 0 || values.length != times.length * width * (cubic ? 3 : 1)) throw new IOException("Animation sampler sizes differ");
            // Keys must not decrease; equal times are allowed and handled as a zero span in
            // Channel.sample.
            for (int k = 1; k < times.length; k++) if (times[k] < times[k - 1]) throw new IOException("Animation keys out of order");
            tracks[i] = new Channel(node, path, width, times, values, interpolation);
            // The clip lasts until the latest last key of any track; a track that ends earlier
            // holds its final value.
            duration = Math.max(duration, times[times.length - 1]);
        }
        // The last frame lands on the last key, so a 1 s clip at 30 fps has 31 frames.
        int frames = Math.max(1, Math.round(duration * fps) + 1);
        int joints = binds.length;
        // Computed in long so a huge frame or joint count cannot wrap past the cap.
        if ((long) frames * joints * 16 > MAX_MATRIX_FLOATS) throw new IOException("Animation too long");
        float[] matrices = new float[frames * joints * 16];
        int count = nodes.size();
        // Per-node pose buffers allocated once and overwritten every frame.
        float[][] translation = new float[count][3], rotation = new float[count][4], scale = new float[count][3];
        Matrix4f[] world = new Matrix4f[count];
        boolean[] animated = new boolean[count];
        // Marks nodes that have a sampled track, so world() builds them from their sampled values
        // rather than from a stored matrix.
        for (Channel track : tracks) if (track != null) animated[track.node] = true;
        Matrix4f joint = new Matrix4f();
        for (int frame = 0; frame < frames; frame++) {
            // Clamped because rounding can put the last frame past the last key: 0.99 s at 30 fps
            // gives 31 frames, and frame 30 at 1.0 s is held to 0.99.
            float time = Math.min(duration, frame / (float) fps);
            // Every node returns to its rest pose first, so components without a track keep their
            // rest values.
            for (int node = 0; node < count; node++) rest(node, translation[node], rotation[node], scale[node]);
            for (Channel track : tracks) {
                if (track == null) continue;
                // When two tracks target the same node and path, the later one in channel order
                // wins.
                float[] target = track.path.equals("rotation") ? rotation[track.node]
                        : track.path.equals("translation") ? translation[track.node] : scale[track.node];
                track.sample(time, target);
            }
            // Cached world matrices belong to one frame's pose and are discarded before the next.
            Arrays.fill(world, null);
            for (int j = 0; j < joints; j++) {
                // set copies the cached world matrix, so mul by the inverse bind does not alter
                // the cache shared by other joints.
                joint.set(world(skinJoints[j], translation, rotation, scale, animated, world)).mul(binds[j]);
                // Frame-major, then joint: frame 2, joint 3 of 10 joints starts at (2 * 10 + 3) *
                // 16 = 368.
                int m = (frame * joints + j) * 16;
                // Row-major, translation in slots 3, 7 and 11.
                matrices[m] = joint.m00(); matrices[m + 1] = joint.m10(); matrices[m + 2] = joint.m20(); matrices[m + 3] = joint.m30();
                matrices[m + 4] = joint.m01(); matrices[m + 5] = joint.m11(); matrices[m + 6] = joint.m21(); matrices[m + 7] = joint.m31();
                matrices[m + 8] = joint.m02(); matrices[m + 9] = joint.m12(); matrices[m + 10] = joint.m22(); matrices[m + 11] = joint.m32();
                matrices[m + 12] = joint.m03(); matrices[m + 13] = joint.m13(); matrices[m + 14] = joint.m23(); matrices[m + 15] = joint.m33();
            }
        }
        return new Animation(frames, fps, matrices);
    }

    /**
     * Writes the node's rest translation, rotation and scale, defaulting to the identity; array()
     * re-validates the values on each call.
     */
    private void rest(int node, float[] translation, float[] rotation, float[] scale) throws IOException {
        JsonObject object = nodes.get(node).getAsJsonObject();
        float[] t = object.has("translation") ? array(object, "translation", 3) : null;
        float[] r = object.has("rotation") ? array(object, "rotation", 4) : null;
        float[] s = object.has("scale") ? array(object, "scale", 3) : null;
        System.arraycopy(t == null ? new float[]{0, 0, 0} : t, 0, translation, 0, 3);
        System.arraycopy(r == null ? new float[]{0, 0, 0, 1} : r, 0, rotation, 0, 4);
        System.arraycopy(s == null ? new float[]{1, 1, 1} : s, 0, scale, 0, 3);
    }

    /**
     * Returns the node's world matrix for the current frame, computing parents first and caching
     * each result in world.
     */
    private Matrix4f world(int node, float[][] translation, float[][] rotation, float[][] scale, boolean[] animated,
            Matrix4f[] world) throws IOException {
        if (world[node] != null) return world[node];
        JsonObject object = nodes.get(node).getAsJsonObject();
        Matrix4f local;
        if (object.has("matrix") && !animated[node]) {
            // A node given as a matrix (column-major, like JOML) is never animated in glTF.
            local = new Matrix4f().set(array(object, "matrix", 16));
        } else {
            float[] t = translation[node], r = rotation[node], s = scale[node];
            // Normalizing stops a rotation of non-unit length, such as a cubic-spline result, from
            // scaling the node.
            Quaternionf q = new Quaternionf(r[0], r[1], r[2], r[3]).normalize();
            local = new Matrix4f().translationRotateScale(t[0], t[1], t[2], q.x, q.y, q.z, q.w, s[0], s[1], s[2]);
        }
        // The hierarchy was checked for cycles in readParents, so this recursion ends.
        world[node] = parents[node] < 0 ? local
                : new Matrix4f(world(parents[node], translation, rotation, scale, animated, world)).mul(local);
        return world[node];
    }

    /**
     * One animated node property with its key times and output values, as read in sample().
     */
    private record Channel(int node, String path, int width, float[] times, float[] values, String interpolation) {
        void sample(float time, float[] out) {
            boolean cubic = interpolation.equals("CUBICSPLINE");
            // Cubic-spline outputs hold in-tangent, value and out-tangent per key.
            int stride = cubic ? width * 3 : width, valueOffset = cubic ? width : 0;
            int last = times.length - 1;
            // Before the first key, or with a single key, the first value is held.
            if (time <= times[0] || last == 0) {
                System.arraycopy(values, valueOffset, out, 0, width);
            } else if (time >= times[last]) {
                System.arraycopy(values, last * stride + valueOffset, out, 0, width);
            } else {
                // An exact hit returns the key's index; otherwise -key - 2 is the last key before
                // time, so times 0, 1, 2 at 1.5 give -3 and then key 1.
                int key = Arrays.binarySearch(times, time);
                if (key < 0) key = -key - 2;
                // Keeps key + 1 inside the key array.
                key = Math.min(key, last - 1);
                float span = times[key + 1] - times[key];
                // Equal key times give a zero span and s = 0, avoiding a division by zero.
                float s = span > 0 ? (time - times[key]) / span : 0;
                int a = key * stride, b = (key + 1) * stride;
                if (interpolation.equals("STEP") || span <= 0) {
                    System.arraycopy(values, a + valueOffset, out, 0, width);
                } else if (cubic) {
                    float s2 = s * s, s3 = s2 * s;
                    // Hermite basis, with out-tangent of key a and in-tangent of key b scaled by
                    // the span; at s = 0 only h00 is 1, giving key a's value exactly.
                    float h00 = 2 * s3 - 3 * s2 + 1, h10 = s3 - 2 * s2 + s, h01 = -2 * s3 + 3 * s2, h11 = s3 - s2;
                    for (int c = 0; c < width; c++) {
                        out[c] = h00 * values[a + width + c] + h10 * span * values[a + 2 * width + c]
                                + h01 * values[b + width + c] + h11 * span * values[b + c];
                    }
                } else if (width == 4) {
                    Quaternionf from = new Quaternionf(values[a], values[a + 1], values[a + 2], values[a + 3]);
                    Quaternionf to = new Quaternionf(values[b], values[b + 1], values[b + 2], values[b + 3]);
                    // Linear rotation keys are blended by spherical interpolation, not component
                    // by component.
                    from.slerp(to, s);
                    out[0] = from.x; out[1] = from.y; out[2] = from.z; out[3] = from.w;
                } else {
                    // Straight blend per component: from 2 to 4 at s = 0.25 gives 2.5.
                    for (int c = 0; c < width; c++) out[c] = values[a + c] + (values[b + c] - values[a + c]) * s;
                }
            }
        }
    }

    /**
     * Resolves an accessor to its element count, component decoding and a bounds-checked byte
     * offset and stride in the binary chunk.
     */
    private Accessor accessor(int index, int components) throws IOException {
        JsonArray accessors = json.getAsJsonArray("accessors");
        if (accessors == null || index < 0 || index >= accessors.size()) throw new IOException("Missing accessor " + index);
        JsonObject accessor = accessors.get(index).getAsJsonObject();
        if (accessor.has("sparse")) throw new IOException("Sparse accessors are not supported");
        int width = switch (accessor.get("type").getAsString()) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            // MAT2 is counted as four floats, the same width as VEC4.
            case "VEC4", "MAT2" -> 4;
            case "MAT3" -> 9;
            case "MAT4" -> 16;
            default -> throw new IOException("Unknown accessor type");
        };
        if (width != components) throw new IOException("Accessor " + index + " has " + width + " components, expected " + components);
        int type = accessor.get("componentType").getAsInt();
        // Byte size of one component; these six codes are the only types Accessor.get decodes.
        int size = switch (type) {
            case 5120, 5121 -> 1;
            case 5122, 5123 -> 2;
            case 5125, 5126 -> 4;
            default -> throw new IOException("Unknown component type " + type);
        };
        int count = accessor.get("count").getAsInt();
        if (count < 0 || count > MAX_INDICES) throw new IOException("Invalid accessor count " + count);
        boolean normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();
        // An offset of -1 marks an accessor with no buffer view, which reads as zeros.
        if (!accessor.has("bufferView")) return new Accessor(count, width, type, size, -1, 0, normalized);
        JsonArray views = json.getAsJsonArray("bufferViews");
        int viewIndex = accessor.get("bufferView").getAsInt();
        if (views == null || viewIndex < 0 || viewIndex >= views.size()) throw new IOException("Missing buffer view " + viewIndex);
        JsonObject view = views.get(viewIndex).getAsJsonObject();
        // Only the GLB's own binary chunk, buffer 0, is read; external files are not fetched.
        if (view.has("buffer") && view.get("buffer").getAsInt() != 0) throw new IOException("Only the embedded GLB buffer is supported");
        long viewOffset = view.has("byteOffset") ? view.get("byteOffset").getAsLong() : 0;
        long viewLength = view.get("byteLength").getAsLong();
        // Without a byte stride elements are packed tightly, so a three-float VEC3 steps 12 bytes.
        int stride = view.has("byteStride") ? view.get("byteStride").getAsInt() : width * size;
        long offset = viewOffset + (accessor.has("byteOffset") ? accessor.get("byteOffset").getAsLong() : 0);
        // One past the last byte read: four VEC3 floats with stride 12 end at offset + 36 + 12 =
        // offset + 48.
        long end = count == 0 ? offset : offset + (long) (count - 1) * stride + (long) width * size;
        // The stride must hold one element, the view must fit the binary chunk and the accessor
        // must fit its view; together these keep the int cast below in range.
        if (stride < width * size || offset < 0 || viewOffset + viewLength > bin.capacity() || end > viewOffset + viewLength)
            throw new IOException("Accessor " + index + " lies outside its buffer");
        return new Accessor(count, width, type, size, (int) offset, stride, normalized);
    }

    /**
     * Inner class, so get reads from the enclosing model's binary chunk.
     */
    private final class Accessor {
        final int count, width, type, size, offset, stride;
        final boolean normalized;

        Accessor(int count, int width, int type, int size, int offset, int stride, boolean normalized) {
            this.count = count; this.width = width; this.type = type; this.size = size;
            this.offset = offset; this.stride = stride; this.normalized = normalized;
        }

        double get(int element, int component, boolean normalize) {
            // An accessor without a buffer view is all zeros.
            if (offset < 0) return 0;
            // Absolute reads leave the buffer's position untouched.
            int at = offset + element * stride + component * size;
            boolean scale = normalize && normalized;
            return switch (type) {
                // Signed normalized values divide by the type's maximum and clamp, so a byte of
                // -128 maps to -1 instead of just below it.
                case 5120 -> scale ? Math.max(bin.get(at) / 127.0, -1) : bin.get(at);
                case 5121 -> scale ? (bin.get(at) & 0xFF) / 255.0 : bin.get(at) & 0xFF;
                case 5122 -> scale ? Math.max(bin.getShort(at) / 32767.0, -1) : bin.getShort(at);
                case 5123 -> scale ? (bin.getShort(at) & 0xFFFF) / 65535.0 : bin.getShort(at) & 0xFFFF;
                // Unsigned ints are never scaled and are widened to long so values above
                // Integer.MAX_VALUE stay positive.
                case 5125 -> Integer.toUnsignedLong(bin.getInt(at));
                // Only 5126 reaches this branch, since accessor() rejects any other code.
                default -> bin.getFloat(at);
            };
        }
    }
}
