package shop;

import java.util.*;

/** A shopping cart. */
public class Cart {

	private List<String> items = new ArrayList<String>();

	public void add(String item) {
		try {
			items.add(item.trim());
			Thread.sleep(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final int count() {
		return items.size();
	}
}
