/*
 * A plain Serializable holder for one listing, filled in two steps: a constructor sets the
 * listing's own fields, and addUserDetails adds the seller's name and picture afterwards. Until
 * that second call, getUsername and getUserPic return null. Only pictures and price can change
 * after construction.
 */
package velsatia.buy.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product for sale, with its seller's id, name and picture. Pictures are URLs in slot order;
 * distance is the seller's distance in miles.
 */
public class Product implements Serializable {

	private int id;
	private String code;
	private int categoryId;
	private int userId;
	private String name;
	private String description;
	/**
	 * Starts as an empty list, so a Product made with the no-argument constructor has no pictures
	 * rather than null. The full constructor and setPictures store the caller's list itself, not a
	 * copy, so later changes to that list show here. The first entry is the one the row tiles and
	 * the details screen load.
	 */
	private ArrayList<String> pictures = new ArrayList<String>();
	/**
	 * Kept as text and shown with a "$" put in front, for example "15" becomes "$15".
	 */
	private String price;
	/**
	 * Shown with " mi" added, for example 3 becomes "3 mi" in the nearby-sellers row.
	 */
	private int distance;
	private boolean sold;
	private int likes;
	private double latitude;
	private double longitude;
	private String username;
	private String userPic;

	public Product() {
	}

	public Product(int id, String code, int categoryId, int userId, String name, String description,
			ArrayList<String> pictures, String price, int distance, boolean sold, int likes, double latitude,
			double longitude) {
		this.id = id;
		this.code = code;
		this.categoryId = categoryId;
		this.userId = userId;
		this.name = name;
		this.description = description;
		this.pictures = pictures;
		this.price = price;
		this.distance = distance;
		this.sold = sold;
		this.likes = likes;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Neither constructor sets these two fields.
	 */
	public void addUserDetails(String username, String userPic) {
		this.username = username;
		this.userPic = userPic;
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<String> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<String> pictures) {
		this.pictures = pictures;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getDistance() {
		return distance;
	}

	public String getUsername() {
		return username;
	}

	public String getUserPic() {
		return userPic;
	}
}
