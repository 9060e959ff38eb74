package com.renreria.ink.format.rendering

import com.renreria.ink.format.enums.RotationMode
import com.renreria.ink.rendering.BlendMode
import com.renreria.ink.rendering.Brush
import com.renreria.ink.utils.UriUtils

/**
 * Brush class used for rendering raster brush strokes. Brush strokes are drawn by repeating the appearance (shape texture) in uniformly distributed
 * equidistant points along the stroke. The total length of the stroke is measured using the distance metric defined in the trajectory of the stroke's
 * path. This length is then measured in appearance width units, so that the appearance is placed every [spacing] times the width of the appearance.
 */
class RasterBrush constructor(
        /**
         * Describes the URI that allows to uniquely identify this brush instance.
         */
        name: String,
        /**
         * Describes how far apart the brush shapes will be drawn.
         */
        val spacing: Float,
        /**
         * Describes how much the brush will scatter its shape.
         */
        val scattering: Float,
        /**
         * Describes how the brush will be rotated or not.
         *
         * This behavior can be:
         * - [RotationMode.RANDOM]: rotate sampled appearance shapes by random angle.
         * - [RotationMode.KEEP_ROTATION]: shapes are rotated by the same angle which trajectory does
         * - [RotationMode.NONE]: shapes are not rotated
         */
        val rotationMode: RotationMode,
        /**
         * Describes all the shape texture instances that will be used for this brush.
         */
        val shapeTextures: List<ByteArray>,
        /**
         * Describes the URIs of the shape textures that will be used for this brush.
         */
        val shapeTextureURIs: List<String>,
        /**
         * Describes the instance of raw texture that will be used for filling the inside of this brush's strokes.
         */
        val fillTexture: ByteArray,
        /**
         * Describes the URI of the texture that will be used for filling the inside of this brush's strokes.
         */
        val fillTextureURI: String,
        /**
         * The texture width (in points).
         */
        val fillWidth: Float,
        /**
         * The texture height (in points).
         */
        val fillHeight: Float,
        /**
         * Whether or not the fill should be rotated randomly for each stroke.
         */
        val randomizeFill: Boolean,
        /**
         * Describes the way brush strokes will be blended when they're rasterized.
         */
        val blendMode: BlendMode
) : Brush(name) {
    /**
     * URIs are checked once at construction, so every instance has already passed UriUtils for its
     * name and shape texture URIs.
     */
    init {
        UriUtils.validateURI(name)
        UriUtils.validateURIs(shapeTextureURIs)
        // An empty fill URI is allowed and skips the check, so a brush can be built without a fill
        // texture URI.
        if (fillTextureURI.isNotEmpty()) {
            UriUtils.validateURI(fillTextureURI)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means an instance of a subclass never equals a plain
        // RasterBrush, even with identical fields.
        if (javaClass != other?.javaClass) return false
        other as RasterBrush

        if (name != other.name) return false
        if (spacing != other.spacing) return false
        if (scattering != other.scattering) return false
        if (rotationMode != other.rotationMode) return false
        // The sizes must match before the loop, because it indexes the other list with this list's
        // indices.
        if (shapeTextures.size != other.shapeTextures.size) return false
        for (i in shapeTextures.indices) {
            // ByteArray equality is by reference, so each texture is compared by content.
            if (!shapeTextures[i].contentEquals(other.shapeTextures[i])) return false
        }
        if (shapeTextureURIs != other.shapeTextureURIs) return false
        if (!fillTexture.contentEquals(other.fillTexture)) return false
        if (fillTextureURI != other.fillTextureURI) return false
        if (fillWidth != other.fillWidth) return false
        if (fillHeight != other.fillHeight) return false
        if (randomizeFill != other.randomizeFill) return false
        if (blendMode != other.blendMode) return false

        return true
    }

    /**
     * The hash covers the same fields as equals and uses content hashes for the arrays, so brushes
     * with equal texture bytes hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 17 * result + spacing.hashCode()
        result = 17 * result + scattering.hashCode()
        result = 17 * result + rotationMode.hashCode()
        // Each texture is folded in turn, so the same textures in a different order usually give a
        // different hash.
        for (i in shapeTextures.indices) {
            result = 17 * result + shapeTextures[i].contentHashCode()
        }
        result = 17 * result + shapeTextureURIs.hashCode()
        result = 17 * result + fillTexture.contentHashCode()
        result = 17 * result + fillTextureURI.hashCode()
        result = 17 * result + fillWidth.hashCode()
        result = 17 * result + fillHeight.hashCode()
        result = 17 * result + randomizeFill.hashCode()
        result = 17 * result + blendMode.hashCode()
        return result
    }

}
