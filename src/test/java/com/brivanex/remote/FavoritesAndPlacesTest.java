package com.brivanex.remote;

import static com.brivanex.remote.RemoteTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivanex.BrivaNexApplication;
import com.brivanex.rest.YWMRestClientException;
import com.brivanex.vo.CityCollection;
import com.brivanex.vo.ProvinceCollection;
import com.brivanex.vo.UserShopFavoriteCollection;

@RunWith(RobolectricTestRunner.class)
public class FavoritesAndPlacesTest {

	@Test
	public void keepsFavouritesPerAccount() throws Exception {
		BrivaNexApplication app = app();
		UserShopFavoriteService favorites = new UserShopFavoriteService(app);
		assertNull(favorites.GetList()); // signed out: no request
		signUp(app.getUserService(), mobile());
		assertTrue(favorites.Add(1002));
		assertTrue(favorites.Add(1003));
		assertTrue(favorites.Add(1002));
		UserShopFavoriteCollection list = favorites.GetList();
		assertEquals(2, list.getItems().size());
		assertEquals("披萨工坊", list.getItems().get(0).getShopName());
		int id = list.getItems().get(0).getId();
		assertTrue(favorites.Delete(id));
		assertEquals(1002, favorites.GetList().getItems().get(0).getShopId());
		try {
			favorites.Delete(id);
			fail();
		} catch (YWMRestClientException e) {
			assertFalse(e.isCanRetry());
		}
	}

	@Test
	public void listsProvincesAndTheirCities() throws Exception {
		CityService cities = new CityService(app());
		ProvinceCollection provinces = cities.GetProvinceList();
		assertEquals("广东省", provinces.get(2).getProvinceName());
		CityCollection guangdong = cities.GetCityList(provinces.get(2).getProvinceId());
		assertEquals("广州", guangdong.get(0).getCityName());
		assertEquals(2, guangdong.size());
		assertNull(cities.GetCityList(99));
	}
}
