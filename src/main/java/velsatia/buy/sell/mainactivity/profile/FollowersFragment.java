package velsatia.buy.sell.mainactivity.profile;

/** The users who follow the logged-in user, from the server. */
public class FollowersFragment extends FollowingFragment {

	@Override
	protected String getUrl() {
		return "https://market.example/users/fetch_followers";
	}
}
