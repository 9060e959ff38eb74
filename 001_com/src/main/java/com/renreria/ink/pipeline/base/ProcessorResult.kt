/*
 * Pairs the committed result of a step with its tentative prediction; either may be null.
 */
package com.renreria.ink.pipeline.base

data class ProcessorResult<T>(val addition: T?, val prediction: T?)
