/*
 * A Serializable holder for one user, set entirely by the constructor except for the followed flag
 * and the product list, which have setters. The product list starts empty and is attached
 * afterwards with setProducts. NearbyUsersAdapter reads the seller's distance from the first of
 * these products.
 */
package velsatia.buy.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user of the marketplace: the logged-in user or a seller. Counts stay strings as the server
 * sends them; followed is 1 when the logged-in user follows this one.
 */
public class SUser implements Serializable {

	private int id;
	private String auth;
	private String username;
	private String email;
	private String fname;
	private String lname;
	private String address;
	private String profilePic;
	private String follower;
	private String following;
	/**
	 * The only scalar field with a setter; every other value stays as the constructor set it.
	 */
	private int followed;
	private String memberSince;
	/**
	 * Kept in the server's string form, like the follower counts; its getter keeps the underscore
	 * in its name.
	 */
	private String total_products;
	/**
	 * Empty until setProducts is called. An empty list makes NearbyUsersAdapter show a blank
	 * distance and an empty product strip.
	 */
	private ArrayList<Product> products = new ArrayList<Product>();

	public SUser(int id, String auth, String username, String email, String fname, String lname, String address,
			String profilePic, String follower, String following, int followed, String memberSince,
			String total_products) {
		this.id = id;
		this.auth = auth;
		this.username = username;
		this.email = email;
		this.fname = fname;
		this.lname = lname;
		this.address = address;
		this.profilePic = profilePic;
		this.follower = follower;
		this.following = following;
		this.followed = followed;
		this.memberSince = memberSince;
		this.total_products = total_products;
	}

	public int getId() {
		return id;
	}

	public String getAuth() {
		return auth;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getFname() {
		return fname;
	}

	public String getLname() {
		return lname;
	}

	public String getAddress() {
		return address;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public String getFollower() {
		return follower;
	}

	public String getFollowing() {
		return following;
	}

	public int getFollowed() {
		return followed;
	}

	public void setFollowed(int followed) {
		this.followed = followed;
	}

	public String getTotal_products() {
		return total_products;
	}

	public ArrayList<Product> getProducts() {
		return products;
	}

	/**
	 * Stores the given list itself, not a copy, so it replaces the empty default.
	 */
	public void setProducts(ArrayList<Product> products) {
		this.products = products;
	}
}
