// Stand-in for Blaze3D's RenderPipeline: only its name is kept.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
