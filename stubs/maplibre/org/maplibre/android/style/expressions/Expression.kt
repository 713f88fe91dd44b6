// Stand-in for the MapLibre Android SDK: a style expression, an operator and its arguments as in
// the style document (e.g. ["interpolate", ["exponential", 1.2], ["zoom"], 10, 1, 16, 4]).
package org.maplibre.android.style.expressions

open class Expression internal constructor(internal val operator: String, internal vararg val arguments: Any) {
    class Interpolator internal constructor(operator: String, vararg arguments: Any) : Expression(operator, *arguments)

    class Stop internal constructor(internal val input: Any, internal val output: Any)

    companion object {
        @JvmStatic fun zoom() = Expression("zoom")

        @JvmStatic fun exponential(base: Number) = Interpolator("exponential", base)

        @JvmStatic fun stop(input: Any, output: Any) = Stop(input, output)

        @JvmStatic
        fun interpolate(interpolation: Interpolator, number: Expression, vararg stops: Stop) =
            Expression("interpolate", interpolation, number, *stops.flatMap { listOf(it.input, it.output) }.toTypedArray())
    }
}
