/*
 * A PointF that also carries a long time value for each stroke sample.
 */
package com.lantadex.shared.common;

import android.graphics.PointF;

public class CPointF extends PointF {
	public long time;

	public CPointF(float x, float y, long time) {
		super(x, y);
		this.time = time;
	}

}
