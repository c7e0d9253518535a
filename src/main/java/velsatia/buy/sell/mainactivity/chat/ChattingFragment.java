/*
 * Builds two tabs, "Selling to" and "Interested in", inside this fragment, each with its own
 * inflated indicator view and its own child fragment class, then applies the app fonts to the
 * whole view.
 */
package velsatia.buy.sell.mainactivity.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import velsatia.buy.sell.R;
import velsatia.buy.utils.Constants;

public class ChattingFragment extends Fragment {


	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext=getActivity();
		View V = inflater.inflate(R.layout.garage_fragment, container, false);
		FragmentTabHost Host = (FragmentTabHost) V
				.findViewById(android.R.id.tabhost);

		View SellingToTabIndicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.garage_left_tab, Host.getTabWidget(), false);
		TextView SellingToTitle = ((TextView) SellingToTabIndicator
				.findViewById(R.id.label));
		SellingToTitle.setText("Selling to");

		View InterestedInTabIndicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.garage_right_tab, Host.getTabWidget(), false);
		TextView InterestedInTabtitle = ((TextView) InterestedInTabIndicator
				.findViewById(R.id.label));
		InterestedInTabtitle.setText("Interested in");

		// setup must run before addTab; it binds the host to this fragment's child fragment
		// manager, so the tab fragments are nested here and placed in R.id.tabcontent.
		Host
		.setup(getActivity(),
				getChildFragmentManager(), R.id.tabcontent);
		Host.addTab(Host.newTabSpec("Selling to").setIndicator(
				SellingToTabIndicator), SellingToFragment.class, null);
		Host.addTab(Host.newTabSpec("Interested in").setIndicator(
				InterestedInTabIndicator), InterestedInFragment.class, null);

		Constants.changeFonts((ViewGroup) V, getActivity());
		return V;
	}
	
	@Override 
	public void onDetach(){
		super.onDetach();
		try{
			// Reflection sets the support Fragment's private mChildFragmentManager field to null
			// on detach, so no child manager is held afterwards; if the field is missing or cannot
			// be written, a RuntimeException is thrown.
			Field childfragmentmanager= Fragment.class.getDeclaredField("mChildFragmentManager");
			childfragmentmanager.setAccessible(true);
			childfragmentmanager.set(this, null);
		}catch(NoSuchFieldException e){
			throw new RuntimeException(e);
		}catch(IllegalAccessException e){
			throw new RuntimeException(e);
		}
	}


}
