// Stand-in for the game's PoseStack: nothing is rendered, so its poses change nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void pushPose() {
    }

    public void scale(float x, float y, float z) {
    }

    public void popPose() {
    }
}
