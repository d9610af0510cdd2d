package com.ralvatec.newmemo.util

/**
 * CROP fills the destination, dropping edges; FIT shows the whole image, possibly leaving margins.
 */
enum class ScalingLogic {
    /**
     * Scales an image crop region to the destination dimensions.
     */
    CROP,

    /**
     * Scales an image until it's contained in the destination dimensions.
     */
    FIT
}
