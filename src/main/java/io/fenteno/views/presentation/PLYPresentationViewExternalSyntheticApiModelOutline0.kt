/*
 * Declares an empty abstract class, which can be used only as a supertype.
 */
package io.fenteno.views.presentation

abstract class PLYPresentationViewExternalSyntheticApiModelOutline0
