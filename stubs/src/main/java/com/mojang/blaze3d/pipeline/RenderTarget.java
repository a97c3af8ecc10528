// Stand-in for Blaze3D's RenderTarget: the frame buffer's size.
package com.mojang.blaze3d.pipeline;

public record RenderTarget(int width, int height) {
}
