/*
 * Rebuilds one point of an interpolated spline from a flat float list, where the layout names the
 * point property held at each position of a point's stride.
 */
package com.renreria.ink

data class InterpolatedSpline(var path: FloatArrayList, var layout: PathPointLayout) {
    fun getPathPoint(index: Int): PathPoint {
        // X and Y start at positive infinity and keep that value if the layout holds no X or Y.
        val pp = PathPoint(Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY)
        // Each point takes layout.size consecutive floats, so entry i of point index sits at
        // index*layout.size + i; with a layout of X, Y, SIZE and index 2, the floats at 6, 7 and 8
        // are read.
        for (i in 0 until layout.size) {
            // A layout property not matched below is skipped, leaving its float unused.
            when (layout.getAt(i)) {
                PathPoint.Property.X -> pp.x = path[index*layout.size + i]
                PathPoint.Property.Y -> pp.y = path[index*layout.size + i]
                PathPoint.Property.Z -> pp.z = path[index*layout.size + i]
                PathPoint.Property.RED -> pp.red = path[index*layout.size + i]
                PathPoint.Property.GREEN -> pp.green = path[index*layout.size + i]
                PathPoint.Property.BLUE -> pp.blue = path[index*layout.size + i]
                PathPoint.Property.ALPHA -> pp.alpha = path[index*layout.size + i]
                PathPoint.Property.SIZE -> pp.size = path[index*layout.size + i]
                PathPoint.Property.ROTATION -> pp.rotation = path[index*layout.size + i]
                PathPoint.Property.SCALE_X -> pp.scaleX = path[index*layout.size + i]
                PathPoint.Property.SCALE_Y -> pp.scaleY = path[index*layout.size + i]
                PathPoint.Property.SCALE_Z -> pp.scaleZ = path[index*layout.size + i]
                PathPoint.Property.OFFSET_X -> pp.offsetX = path[index*layout.size + i]
                PathPoint.Property.OFFSET_Y -> pp.offsetY = path[index*layout.size + i]
                PathPoint.Property.OFFSET_Z -> pp.offsetZ = path[index*layout.size + i]
                PathPoint.Property.TANGENT_X -> pp.dX = path[index*layout.size + i]
                PathPoint.Property.TANGENT_Y -> pp.dY = path[index*layout.size + i]
                else -> {}
            }
        }

        return pp
    }
}
