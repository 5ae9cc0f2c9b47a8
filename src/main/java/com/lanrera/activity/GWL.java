/*
 * Holds the GoDBWrap passed to its constructor.
 */
package com.lanrera.activity;

import com.lanrera.embedbrow.GoDBWrap;

public class GWL
{
	GoDBWrap gWrap;
	public GWL(GoDBWrap gWrap)
	{
		this.gWrap = gWrap;
	}
}
