/*
 * Draws the eye entity in one of two ways. Ordinary eyes use the shared skinned mesh: it is turned
 * by the entity's angles, lowered by CENTER_OFFSET, scaled to TARGET_HEIGHT and animated with an
 * idle or running clip. Mountain eyes use MountedMesh, a single static copy of the mesh's idle
 * pose. Each frame it places the globe at the entity's globe offset, bends the body vertices along
 * a cubic Bezier curve toward the wall, and emits body and globe triangles in two passes.
 * discardAll drops that copy so the next mountain eye rebuilds it.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.EyeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EyeRenderer extends EntityRenderer<EyeEntity> {

    /** Drops the cached mounted mesh so it is rebuilt on next use. */
    public static void discardAll() {
        // Resetting attempted as well as cached lets load try again, even after an earlier attempt
        // failed.
        MountedMesh.cached = null;
        MountedMesh.attempted = false;
    }

    private static final ResourceLocation MESH = new ResourceLocation("theworldisalive", "mesh/eye.glb");
    private static final ResourceLocation TEXTURE = new ResourceLocation("theworldisalive", "textures/entity/eye.png");

    // Scales the mesh so its height becomes TARGET_HEIGHT blocks.
    private static final float MODEL_HEIGHT = 7.540F;
    private static final float TARGET_HEIGHT = 2.5F;
    /**
     * About 0.3316, so a mesh 7.54 units tall comes out 2.5 blocks tall.
     */
    private static final float MODEL_SCALE = TARGET_HEIGHT / MODEL_HEIGHT;
    /** Vertical shift applied before scaling to centre the mesh. */
    private static final float CENTER_OFFSET = 0.6200265F;

    public EyeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(EyeEntity entity, float yaw, float partialTick, PoseStack poses,
                        MultiBufferSource buffers, int packedLight) {
        // Mountain eyes never reach the skinned path below; if their mesh could not be built,
        // nothing is drawn.
        if (entity.isMountainEye()) {
            MountedMesh mounted = MountedMesh.load();
            if (mounted != null) mounted.render(entity, partialTick, poses, buffers, packedLight);
            return;
        }
        SkinnedMesh mesh = SkinnedMesh.load(MESH);
        if (mesh == null) return;

        // The tick count plus partialTick gives a smooth age in ticks, used for both the sway and
        // the clip time.
        float age = entity.f_19797_ + partialTick;
        boolean flying = entity.isFlying();
        // Flying uses the running clip when the mesh has one.
        String action = flying && mesh.hasAction("running") ? "running" : "idle";
        // Every transform between this call and the matching one at the end applies only to this
        // entity's drawing.
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_())));
        // Only flying eyes get the second angle and a sway term of amplitude 7 that cycles as age
        // times 0.21 advances.
        if (flying) {
            poses.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));
            poses.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(age * 0.21F) * 7.0F));
        }
        // Lower the mesh by its centre offset, then scale it.
        poses.m_85837_(0.0, -CENTER_OFFSET, 0.0);
        poses.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        // Twenty ticks make one second of clip time.
        float seconds = age / 20.0F;
        mesh.render(poses, TEXTURE, action, seconds,
                true, 1.0F, 1.0F, 1.0F);
        poses.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(EyeEntity entity) {
        return TEXTURE;
    }

    /**
     * Holds base vertices of five floats each, with the position first. It also holds a
     * three-float-per-vertex deformed buffer that is rewritten every frame, and per-vertex nerve
     * data computed once so that render only combines it with the frame's curve points. cached and
     * attempted are static, so all mountain eyes share one instance.
     */
    private static final class MountedMesh {
        private static MountedMesh cached;
        private static boolean attempted;

        private static final float TIP_Y = 5.645F;
        private static final float NECK_Y = -0.550F;
        private static final float GLOBE_Y = -1.180F;
        private static final float GLOBE_Z = 0.730F;
        private final float[] vertices;
        private final float[] deformed;
        private final int[][] passIndices; // body, globe
        private final float[] nerveWeights;
        private final double[] nerveTerms;
        private static final int NERVE_STRIDE = 10;
        /**
         * Nerve slice centres, filled by the constructor and read both by the per-vertex offsets
         * and by the curve end point in render.
         */
        private final float[] centerX = new float[64], centerZ = new float[64];

        private MountedMesh(float[] vertices, int[] indices) {
            this.vertices = vertices;
            // Five input floats per vertex become three output floats; for example, 400 floats
            // become 240.
            this.deformed = new float[vertices.length / 5 * 3];
            boolean[] globe = new boolean[indices.length / 3];
            int globeIndices = 0;
            for (int triangle = 0; triangle < globe.length; triangle++) {
                int t = triangle * 3;
                float yAverage = (vertices[indices[t] * 5 + 1] + vertices[indices[t + 1] * 5 + 1]
                        + vertices[indices[t + 2] * 5 + 1]) / 3.0F;
                // A triangle joins the globe pass when its mean height is at or below NECK_Y; all
                // other triangles form the body pass.
                globe[triangle] = yAverage <= NECK_Y;
                if (globe[triangle]) globeIndices += 3;
            }
            // Triangles are counted first so each pass array is sized exactly, and the copy loop
            // keeps their original order within each pass.
            this.passIndices = new int[][]{new int[indices.length - globeIndices], new int[globeIndices]};
            int[] cursor = new int[2];
            for (int triangle = 0; triangle < globe.length; triangle++) {
                int pass = globe[triangle] ? 1 : 0;
                System.arraycopy(indices, triangle * 3, this.passIndices[pass], cursor[pass], 3);
                cursor[pass] += 3;
            }
            // Horizontal centre of the nerve at 64 heights between neck and tip.
            for (int b=0;b<64;b++){float y=NECK_Y+(TIP_Y-NECK_Y)*b/63f;float mx=Float.POSITIVE_INFINITY,Mx=Float.NEGATIVE_INFINITY,mz=Float.POSITIVE_INFINITY,Mz=Float.NEGATIVE_INFINITY;for(int i=0;i<vertices.length;i+=5){if(Math.abs(vertices[i+1]-y)>.13f)continue;mx=Math.min(mx,vertices[i]);Mx=Math.max(Mx,vertices[i]);mz=Math.min(mz,vertices[i+2]);Mz=Math.max(Mz,vertices[i+2]);}centerX[b]=Float.isFinite(mx)?(mx+Mx)/2:b==0?0:centerX[b-1];centerZ[b]=Float.isFinite(mz)?(mz+Mz)/2:b==0?GLOBE_Z:centerZ[b-1];} 
            nerveWeights=new float[vertices.length/5]; nerveTerms=new double[nerveWeights.length*NERVE_STRIDE];
            // The weight rises from 0 at NECK_Y to 1 at height 0 and is smoothed, so a vertex at
            // -0.275 gets 0.5; globe vertices keep weight 0 and get no terms. t runs from 1 at the
            // neck to 0 at TIP_Y. Slots 0-2 hold the Bezier weights, 3-5 the derivative weights,
            // and 6-7 the wave phase and an envelope that is zero at both ends. Slots 8-9 hold the
            // offset from the interpolated slice centre, with b capped at 62 so that b+1 stays in
            // range.
            for(int v=0;v<nerveWeights.length;v++){int i=v*5,p=v*NERVE_STRIDE;float ny=vertices[i+1],wt=Mth.m_14036_((ny-NECK_Y)/-NECK_Y,0,1);nerveWeights[v]=wt*wt*(3-2*wt);if(wt<=0)continue;double t=Mth.m_14036_((TIP_Y-ny)/(TIP_Y-NECK_Y),0,1),u=1-t;nerveTerms[p]=3*u*u*t;nerveTerms[p+1]=3*u*t*t;nerveTerms[p+2]=t*t*t;nerveTerms[p+3]=3*u*u;nerveTerms[p+4]=6*u*t;nerveTerms[p+5]=3*t*t;nerveTerms[p+6]=t*7;nerveTerms[p+7]=Math.sin(t*Math.PI);float fb=Mth.m_14036_((ny-NECK_Y)/(TIP_Y-NECK_Y)*63,0,63);int b=Math.min(62,(int)fb);nerveTerms[p+8]=vertices[i]-Mth.m_14179_(fb-b,centerX[b],centerX[b+1]);nerveTerms[p+9]=vertices[i+2]-Mth.m_14179_(fb-b,centerZ[b],centerZ[b+1]);}
        }

        private static MountedMesh load() {
            // Only one attempt is made: a null mesh or an exception leaves cached null, and later
            // calls return null at once until discardAll runs.
            if (attempted) return cached;
            attempted = true;
            try {
                SkinnedMesh mesh = SkinnedMesh.load(MESH);
                if (mesh == null) return null;
                SkinnedMesh.BakedPose pose = mesh.bakePose("idle", 0);
                float[] source = pose.vertices();
                // Keeps the first five of every eight baked floats per vertex.
                float[] base = new float[source.length / 8 * 5];
                for (int i = 0; i < source.length / 8; i++)
                    System.arraycopy(source, i * 8, base, i * 5, 5);
                cached = new MountedMesh(base, pose.indices());
            } catch (RuntimeException exception) {
                System.err.println("Could not prepare the mounted eye: " + exception.getMessage());
            }
            return cached;
        }

        private void render(EyeEntity eye, float partialTick, PoseStack poses,
                                   MultiBufferSource buffers, int packedLight) {
            float progress = eye.mountainProgress(partialTick);
            // Smoothed reveal, so progress 0.5 gives 0.5; very small values skip drawing entirely.
            float reveal = progress * progress * (3 - 2 * progress);
            if (reveal < .002f) return;
            Vec3 global = eye.globeOffset(partialTick);
            Vec3 forward = Vec3.m_82528_(eye.wallNormal().m_122436_());
            Vec3 side = Vec3.m_82528_(eye.wallNormal().m_122427_().m_122436_());
            float yaw = Mth.m_14189_(partialTick, eye.f_19859_, eye.m_146908_()) * (float)(Math.PI / 180.0);
            float pitch = Mth.m_14179_(partialTick, eye.f_19860_, eye.m_146909_()) * (float)(Math.PI / 180.0);
            Vector3f look = new Vector3f(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                    Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
            // Turns the mesh's +Z axis onto the look vector built from yaw and pitch in radians.
            Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0f, 0f, 1f), look);
            // Fixed tilt of the mesh against the look direction.
            rotation.rotateX(-1.2810717F);
            // A globe radius of 1.44 doubles the mesh.
            float scale = eye.globeRadius() / .720f; // mesh globe radius
            // The curve ends at the nerve's lowest slice centre, carried along with the globe. Its
            // first control point lies 0.8 globe radii out along the wall normal. The second is
            // the end point offset upward by hanging length times 0.28 times reveal, with a
            // minimum of 0.8; a length of 10 at full reveal gives 2.8. Because the weight on the
            // entity's own position is omitted, the curve starts at the entity. outside is the
            // light used by body vertices.
            Vector3f tipAuthored=rotation.transform(new Vector3f(centerX[0],NECK_Y-GLOBE_Y,centerZ[0]-GLOBE_Z)).mul(scale); Vec3 tip=global.m_82520_(tipAuthored.x,tipAuthored.y,tipAuthored.z); Vec3 start=forward.m_82490_(.8*eye.globeRadius()); Vec3 sag=tip.m_82520_(0,Math.max(.8,eye.hangingLength()*.28*reveal),0); double time=eye.mountedAnimationTime(partialTick),phase=eye.mountedAnimationPhase(); double ax=sag.f_82479_-start.f_82479_,ay=sag.f_82480_-start.f_82480_,az=sag.f_82481_-start.f_82481_; double cx=tip.f_82479_-sag.f_82479_,cy=tip.f_82480_-sag.f_82480_,cz=tip.f_82481_-sag.f_82481_; BlockPos outPos=BlockPos.m_274446_(eye.m_20182_().m_82549_(global)); int outside=LevelRenderer.m_109541_(eye.m_9236_(),outPos);
            Vector3f p=new Vector3f();
            // Place each vertex on the globe, then blend nerve vertices onto a Bezier curve from the wall to the neck.
            for(int v=0;v<vertices.length/5;v++){int i=v*5,o=v*3;float sx=vertices[i],sy=vertices[i+1],sz=vertices[i+2];p.set(sx,sy-GLOBE_Y,sz-GLOBE_Z);rotation.transform(p).mul(scale);double rx=p.x,ry=p.y,rz=p.z;double finalX=global.f_82479_+rx,finalY=global.f_82480_+ry,finalZ=global.f_82481_+rz; float wt=nerveWeights[v]; if(wt>0){int tp=v*NERVE_STRIDE;double h0=nerveTerms[tp],h1=nerveTerms[tp+1],h2=nerveTerms[tp+2]; double s=Math.sin(nerveTerms[tp+6]-time*.065+phase)*.16*nerveTerms[tp+7]*reveal; double lx=(float)nerveTerms[tp+8]*scale,lz=(float)nerveTerms[tp+9]*scale; double qx=nerveTerms[tp+3]*start.f_82479_+nerveTerms[tp+4]*ax+nerveTerms[tp+5]*cx,qy=nerveTerms[tp+3]*start.f_82480_+nerveTerms[tp+4]*ay+nerveTerms[tp+5]*cy,qz=nerveTerms[tp+3]*start.f_82481_+nerveTerms[tp+4]*az+nerveTerms[tp+5]*cz; double den=Math.sqrt(qx*qx+qy*qy+qz*qz); if(den<1e-4){qx=qy=qz=0;}else{qx/=den;qy/=den;qz/=den;} double dotN=side.f_82479_*qx+side.f_82480_*qy+side.f_82481_*qz; double vx=side.f_82479_-qx*dotN,vy=side.f_82480_-qy*dotN,vz=side.f_82481_-qz*dotN; den=Math.sqrt(vx*vx+vy*vy+vz*vz); if(den<1e-4){vx=vy=vz=0;}else{vx/=den;vy/=den;vz/=den;} double wx=vy*qz-vz*qy,wy=vz*qx-vx*qz,wz=vx*qy-vy*qx; den=Math.sqrt(wx*wx+wy*wy+wz*wz); if(den<1e-4){wx=wy=wz=0;}else{wx/=den;wy/=den;wz/=den;} rx=start.f_82479_*h0+sag.f_82479_*h1+tip.f_82479_*h2+vx*lx+wx*lz+side.f_82479_*s; ry=start.f_82480_*h0+sag.f_82480_*h1+tip.f_82480_*h2+vy*lx+wy*lz; double rzTarget=start.f_82481_*h0+sag.f_82481_*h1+tip.f_82481_*h2+vz*lx+wz*lz+side.f_82481_*s; finalX+=(rx-finalX)*wt; finalY+=(ry-finalY)*wt; finalZ+=(rzTarget-finalZ)*wt; } deformed[o]=(float)finalX; deformed[o + 1] = (float)finalY; deformed[o + 2] = (float)finalZ;}
            Vector3f a = new Vector3f(), b = new Vector3f(), cross = new Vector3f();
            // Pass 0 draws the body triangles and pass 1 the globe triangles, each with its own
            // render type.
            for (int pass = 0; pass < 2; pass++) {
                VertexConsumer consumer = buffers.m_6299_(pass == 0
                        ? RenderType.m_110458_(TEXTURE) : RenderType.m_234338_(TEXTURE));
                int[] indices = passIndices[pass];
                for (int i = 0; i < indices.length; i += 3) {
                    int ia = indices[i] * 3, ib = indices[i + 1] * 3, ic = indices[i + 2] * 3;
                    a.set(deformed[ib] - deformed[ia], deformed[ib + 1] - deformed[ia + 1], deformed[ib + 2] - deformed[ia + 2]);
                    b.set(deformed[ic] - deformed[ia], deformed[ic + 1] - deformed[ia + 1], deformed[ic + 2] - deformed[ia + 2]);
                    // The face normal comes from the deformed positions, so shading follows the
                    // bend; near-degenerate triangles are skipped.
                    a.cross(b, cross);
                    if (cross.lengthSquared() < 1.0e-12F) continue;
                    cross.normalize();
                    vertex(consumer, poses, indices[i], cross, outside);
                    vertex(consumer, poses, indices[i + 1], cross, outside);
                    vertex(consumer, poses, indices[i + 2], cross, outside);
                    // The third vertex is sent twice so that each triangle emits four vertices.
                    vertex(consumer, poses, indices[i + 2], cross, outside);
                }
            }
        }

        private void vertex(VertexConsumer consumer, PoseStack poses, int index, Vector3f normal, int packedLight) {
            int o = index * 3, u = index * 5;
            // Globe vertices, identified by their base height, use a fixed light value instead of
            // the sampled outside light.
            boolean globe = vertices[u + 1] <= NECK_Y; int eyeLight=globe?15728880:packedLight; consumer.m_252986_(poses.m_85850_().m_252922_(), this.deformed[o],
                    this.deformed[o + 1], this.deformed[o + 2]).m_6122_(255, 255, 255, 255)
                    .m_7421_(vertices[u + 3], vertices[u + 4]).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(eyeLight).m_252939_(poses.m_85850_().m_252943_(), normal.x, normal.y, normal.z).m_5752_();
        }
    }

}
