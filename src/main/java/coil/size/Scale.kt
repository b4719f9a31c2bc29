package coil.size

/**
 * FILL allows the image to fill the entire space it's in but the image could
 * be cropped. FIT preserves the entire image but could result in a space around the image.
 */
enum class Scale {
    /**
     * Crops the width and height of the image to fill the [PixelSize]. The smaller
     * dimension will match the [PixelSize] while the larger dimension will exceed it.
     */
    FILL,

    /**
     * Scales the image so that both dimensions of the image will be equal to or less
     * than the corresponding dimension of the [PixelSize].
     */
    FIT,
}
