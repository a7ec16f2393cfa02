/*
 * Bindable row model for one shop search result. Its setters turn raw values into display strings,
 * a star drawable id and an activity flag.
 */
package com.brivanex.viewmodels;

import com.brivanex.R;

import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class ShopSearchItem {
	public int ShopId;
	public StringObservable ShopName = new StringObservable();
	public IntegerObservable Distance = new IntegerObservable(0);
	public IntegerObservable ScoreLevel = new IntegerObservable();
	public IntegerObservable ConsumeTime = new IntegerObservable();
	public StringObservable Expense = new StringObservable("0");
	public StringObservable PersonAvgCost = new StringObservable("无");
	public StringObservable ServiceTimeDesc = new StringObservable();
	public StringObservable ActivityDesc = new StringObservable();
	public BooleanObservable IsActivity = new BooleanObservable(false);
	public BooleanObservable IsLite = new BooleanObservable();

	/**
	 * There are eleven star drawables, indexed by half-point steps from 0 to 10.
	 */
	private static final int[] lvArray = new int[] { R.drawable.star_0,
			R.drawable.star_1, R.drawable.star_2, R.drawable.star_3,
			R.drawable.star_4, R.drawable.star_5, R.drawable.star_6,
			R.drawable.star_7, R.drawable.star_8, R.drawable.star_9,
			R.drawable.star_10 };

	public void setScore(Double score) {
		// Example: a score of 3.7 gives floor(7.4) = 7, which selects star_7. Scores from 0 up to
		// below 5.5 map to a valid index; a null score throws when it is unboxed.
		int scoreIdx = (int) Math.floor(score * 2);
		this.ScoreLevel.set(lvArray[scoreIdx]);
	}

	public void setExpense(Double expense) {
		this.Expense.set(Double.toString(expense));
	}

	public void setPersonAvgCost(Double personAvgCost) {
		// Example: 25.0 becomes "25.0" plus the unit suffix. Zero or negative values show the
		// placeholder.
		if (personAvgCost > 0) {
			this.PersonAvgCost.set(String.valueOf(personAvgCost) + "元");
		} else {
			this.PersonAvgCost.set("无");
		}
	}

	public void setActivityDesc(String desc) {
		if (desc != null) {
			// Removes tags and every whitespace character; for example, "<b>Free drink</b>"
			// becomes "Freedrink".
			desc = desc.replaceAll("(<[^>]+>)|\\s", "");
		}

		// A null or empty result leaves ActivityDesc and IsActivity as they were, so IsActivity
		// stays false unless it was set earlier.
		if (desc != null && !desc.equals("")) {
			this.ActivityDesc.set(desc);
			this.IsActivity.set(true);
		}
	}
}
