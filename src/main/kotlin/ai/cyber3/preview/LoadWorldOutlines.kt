package ai.cyber3.preview

/** Country outlines as flat polylines, each ring [x0,y0, x1,y1, ...]. */
internal suspend fun loadWorldOutlines(): List<FloatArray> = WorldOutlines.load()
