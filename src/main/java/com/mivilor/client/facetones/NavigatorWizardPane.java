package com.mivilor.client.facetones;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tutorial's navigation bar, declared in the wizard layout. Back asks the listener for the
 * previous page; Next asks for the next one, and on the last page it finishes the wizard.
 */
public class NavigatorWizardPane extends Fragment
{
	public interface NavigatorListener
	{
		void onNavigate(int dir);

		void finishWizard();
	}

	// Public so the wizard's swipes can click them.
	public View mNext;
	public View mPrev;

	private View navigation;
	private NavigatorListener listener;
	private int numberOfViews;
	private int displayedIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		navigation = inflater.inflate(R.layout.navigator_wizard_pane, container, false);
		mPrev = navigation.findViewById(R.id.wiz_button_prev);
		mNext = navigation.findViewById(R.id.wiz_button_next);
		mPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onNavigate(-1);
			}
		});
		mNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (displayedIndex >= numberOfViews - 1)
					listener.finishWizard();
				else
					listener.onNavigate(1);
			}
		});
		return navigation;
	}

	public void setListener(NavigatorListener listener)
	{
		this.listener = listener;
	}

	public void setNumberOfViews(int numberOfViews)
	{
		setBackground(0, numberOfViews);
	}

	/**
	 * Shows the bar for the displayed page: no Back on the first page, Finish on the last.
	 */
	public void setBackground(int displayedIndex, int pageCount)
	{
		this.displayedIndex = displayedIndex;
		this.numberOfViews = pageCount;
		boolean first = displayedIndex == 0;
		boolean last = displayedIndex >= pageCount - 1;
		navigation.setBackgroundResource(first ? R.drawable.wiz_nav_bg_initial : R.drawable.wiz_nav_bg_normal);
		mPrev.setVisibility(first ? View.INVISIBLE : View.VISIBLE);
		mPrev.setBackgroundDrawable(states(R.drawable.wiz_back, R.drawable.wiz_back_pressed));
		if (last)
			mNext.setBackgroundDrawable(states(R.drawable.wiz_finish, R.drawable.wiz_finish_pressed));
		else if (first)
			mNext.setBackgroundDrawable(states(R.drawable.wiz_next_first, R.drawable.wiz_next_first_pressed));
		else
			mNext.setBackgroundDrawable(states(R.drawable.wiz_next, R.drawable.wiz_next_pressed));
	}

	private Drawable states(int normal, int pressed)
	{
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(pressed));
		states.addState(new int[0], getResources().getDrawable(normal));
		return states;
	}
}
