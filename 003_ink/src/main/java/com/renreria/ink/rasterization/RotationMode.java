package com.renreria.ink.rasterization;

/**
 * Defines the rotation mode for texture mapping.
 *
 */
public enum RotationMode {
    /** Textures are not rotated. They are mapped upright. Default. */
    NONE((byte)0),
    /** Texture are randomly mounted. */
    RANDOM((byte)1),
    /** Texture rotate following stroke trajectory. */
    TRAJECTORY((byte)2);

    byte value;

    RotationMode(byte value) {
        this.value = value;
    }

    /**
     * @return Returns numeric representation of RotationMode.
     */
    public byte getValue() { 
        return value; 
    }

    /**
     * Lookup table for fromByte. Each entry must hold a distinct value, or only the first match is
     * returned.
     */
    static private final RotationMode[] rotationModes = {
        RotationMode.NONE,
        RotationMode.RANDOM,
        RotationMode.TRAJECTORY
    };

    /**
     * Converts numeric RotationMode constant into RotationMode.
     * @param byteRotationMode Numeric representation of RotationMode. Must be 0 for NONE, 1 for RANDOM or 2 for TRAJECTORY.
     * @return Returns RotationMode corresponding to the numeric constant. If the numeric constant does not exist it returns RotationMode.NONE.
     */
    static public RotationMode fromByte(byte byteRotationMode) {
        for (RotationMode rotationMode : rotationModes) {
            if (rotationMode.getValue() == byteRotationMode) {
                return rotationMode;
            }
        }
        // Unknown values, such as 5 or -1, fall back to NONE instead of throwing.
        return RotationMode.NONE;
    }

}
