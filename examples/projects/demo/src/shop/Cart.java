package shop;

import java.util.*;

/** EXAMPLE project file (README, IDE service clients): a shopping cart that the product-server stand-in serves. */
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
