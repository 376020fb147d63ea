package com.bridetro.utils;

/**
 * An immutable complex number, the value type of FFT.
 */
public class Complex
{
	private final double re;
	private final double im;

	public Complex(double re, double im)
	{
		this.re = re;
		this.im = im;
	}

	public double re()
	{
		return re;
	}

	public double im()
	{
		return im;
	}

	public double abs()
	{
		// hypot avoids overflow and underflow in the intermediate squares.
		return Math.hypot(re, im);
	}

	public double phase()
	{
		// Angle in radians from -π to π, as atan2 gives it.
		return Math.atan2(im, re);
	}
}
