/*
 * Computes forward and inverse discrete Fourier transforms through one shared transform whose only
 * difference is the sign of the twiddle angle. Power-of-two lengths recurse on even and odd
 * samples. Any other length falls back to a direct O(n²) sum.
 */
package com.bridetro.utils;

/**
 * Discrete Fourier transform: radix-2 for power-of-two lengths, a plain DFT for other lengths
 * (such as 160-sample frames).
 */
public class FFT
{
	public static Complex[] fft(Complex[] x)
	{
		return transform(x, -1);
	}

	/**
	 * Inverse transform, scaled by 1/N so that ifft(fft(x)) gives x back.
	 */
	public static Complex[] ifft(Complex[] x)
	{
		Complex[] y = transform(x, 1);
		int n = y.length;
		for (int i = 0; i < n; i++)
		{
			// The unscaled transform leaves every value multiplied by n, and dividing by n undoes
			// that.
			y[i] = new Complex(y[i].re() / n, y[i].im() / n);
		}
		return y;
	}

	private static Complex[] transform(Complex[] x, int sign)
	{
		int n = x.length;
		if (n <= 1)
		{
			// Length 0 or 1 is its own transform, and a new array is returned rather than the
			// input.
			return x.clone();
		}
		// n & (n - 1) clears the lowest set bit, so it is zero only for powers of two. For
		// example, 160 & 159 = 128, so 160 goes to dft.
		if ((n & (n - 1)) != 0)
		{
			return dft(x, sign);
		}

		Complex[] even = new Complex[n / 2];
		Complex[] odd = new Complex[n / 2];
		for (int k = 0; k < n / 2; k++)
		{
			even[k] = x[2 * k];
			odd[k] = x[2 * k + 1];
		}
		Complex[] e = transform(even, sign);
		Complex[] o = transform(odd, sign);

		Complex[] y = new Complex[n];
		for (int k = 0; k < n / 2; k++)
		{
			double angle = sign * 2 * Math.PI * k / n;
			double c = Math.cos(angle);
			double s = Math.sin(angle);
			double tRe = c * o[k].re() - s * o[k].im();
			double tIm = c * o[k].im() + s * o[k].re();
			y[k] = new Complex(e[k].re() + tRe, e[k].im() + tIm);
			// Butterfly: outputs k and k + n/2 use the same twiddled odd term, once added and once
			// subtracted.
			y[k + n / 2] = new Complex(e[k].re() - tRe, e[k].im() - tIm);
		}
		return y;
	}

	private static Complex[] dft(Complex[] x, int sign)
	{
		int n = x.length;
		Complex[] y = new Complex[n];
		for (int k = 0; k < n; k++)
		{
			double re = 0;
			double im = 0;
			for (int t = 0; t < n; t++)
			{
				// The long cast keeps k * t from overflowing int. Reducing it mod n keeps the
				// angle within one turn before scaling.
				double angle = sign * 2 * Math.PI * ((long) k * t % n) / n;
				double c = Math.cos(angle);
				double s = Math.sin(angle);
				re += x[t].re() * c - x[t].im() * s;
				im += x[t].re() * s + x[t].im() * c;
			}
			y[k] = new Complex(re, im);
		}
		return y;
	}
}
