// Stand-in for the game's PoseStack: a stack of scale factors; nothing is rendered.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[] {1, 1, 1});
    }

    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void scale(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] *= x;
        pose[1] *= y;
        pose[2] *= z;
    }

    public void popPose() {
        poses.pop();
    }
}
