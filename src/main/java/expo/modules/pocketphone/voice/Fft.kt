package expo.modules.pocketphone.voice

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** a complex mixed radix fft for sizes that factor into 2, 3, 5 and 7 */
class Fft(private val n: Int) {
    // precomputed forward twiddles e^-2πi(k/n)
    private val cosT: FloatArray
    private val sinT: FloatArray
    // prime factorization of n into 2s, 3s, 5s, 7s
    private val factors: IntArray

    init {
        // Tables are sized for the full n. Smaller sub-transforms index them with stride n/len.
        cosT = FloatArray(n) { cos(-2 * PI * it / n).toFloat() }
        sinT = FloatArray(n) { sin(-2 * PI * it / n).toFloat() }
        val facs = mutableListOf<Int>()
        var m = n
        for (p in intArrayOf(2, 3, 5, 7)) {
            while (m % p == 0) {
                facs.add(p)
                m /= p
            }
        }
        // 480 = 2^5·3·5 is accepted; a size with factor 11 throws.
        require(m == 1) { "FFT size must factor into 2, 3, 5, 7" }
        factors = facs.toIntArray()
    }

    /** complex forward transform over separate real and imaginary arrays, in place */
    fun transform(re: FloatArray, im: FloatArray) {
        // Output goes to separate buffers because recursion reads the input by stride. re and im
        // need at least n elements.
        val outRe = FloatArray(n)
        val outIm = FloatArray(n)
        rec(re, im, 0, 1, outRe, outIm, 0, n, 0)
        System.arraycopy(outRe, 0, re, 0, n)
        System.arraycopy(outIm, 0, im, 0, n)
    }

    private fun rec(
        inRe: FloatArray, inIm: FloatArray, inOff: Int, inStride: Int,
        outRe: FloatArray, outIm: FloatArray, outOff: Int, len: Int, depth: Int
    ) {
        if (len == 1) {
            outRe[outOff] = inRe[inOff]
            outIm[outOff] = inIm[inOff]
            return
        }
        val p = factors[depth]
        val m = len / p
        // fft each of the p sub sequences
        for (r in 0 until p) {
            // Sub-sequence r holds every p-th input starting at r. Its transform fills output
            // block r, which is m long.
            rec(inRe, inIm, inOff + r * inStride, inStride * p, outRe, outIm, outOff + r * m, m, depth + 1)
        }
        // combine the p sub transforms with twiddles t = -2πi k/n
        val tre = FloatArray(len)
        val tim = FloatArray(len)
        val step = n / len
        for (k in 0 until m) {
            for (s in 0 until p) {
                var sr = 0f
                var si = 0f
                for (r in 0 until p) {
                    val ar = outRe[outOff + r * m + k]
                    val ai = outIm[outOff + r * m + k]
                    // The exponent is reduced mod len, then scaled by step. For n 6 and len 3,
                    // step is 2.
                    val idx = ((k + s * m) * r % len) * step
                    val wr = cosT[idx]
                    val wi = sinT[idx]
                    sr += ar * wr - ai * wi
                    si += ar * wi + ai * wr
                }
                tre[k + s * m] = sr
                tim[k + s * m] = si
            }
        }
        System.arraycopy(tre, 0, outRe, outOff, len)
        System.arraycopy(tim, 0, outIm, outOff, len)
    }
}
