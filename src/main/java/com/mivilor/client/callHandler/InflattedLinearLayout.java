/*
 * Provides the ringer screen layout. It takes the full size its parent offers and wires the answer
 * and ignore buttons to the RingerActivity it was inflated in. Each button performs its call
 * action, finishes the ringer and then brings up the in-call screen.
 */
package com.mivilor.client.callHandler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class InflattedLinearLayout extends LinearLayout
{
	/**
	 * Stays null when built with the one-argument constructor, and then both button clicks do
	 * nothing.
	 */
	RingerActivity currentRinger = null;
	
	public InflattedLinearLayout(Context context)
	{
		super(context);
	}

	public InflattedLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// When inflated from XML, the inflating context must be a RingerActivity, or this cast
		// throws ClassCastException.
		currentRinger = (RingerActivity)context;
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Only the size part of each spec is used, whatever its mode, so the layout always claims
		// the full size it is offered.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		View v;
		
		// The inflated children must include views with ids answer and ignore, or findViewById
		// returns null here and setOnClickListener throws.
		v = findViewById(R.id.answer);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (currentRinger != null)
				{
					// The order is answer, finish the ringer, then show the in-call screen; the
					// ignore button keeps the same order with hangUpCall.
					currentRinger.answerCall();
					currentRinger.finish();
					currentRinger.showInCallScreen();
				}
			}});
		
		v = findViewById(R.id.ignore);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (currentRinger != null)
				{
					currentRinger.hangUpCall();
					currentRinger.finish();
					currentRinger.showInCallScreen();
				}
				
			}});
		
	}
	
}
