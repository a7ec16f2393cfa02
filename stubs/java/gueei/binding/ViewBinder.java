// Part of the gueei.binding stand-in (Android-Binding library): the binder itself.
package gueei.binding;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Inflates a layout, noting the attributes each view carries in the namespace
 * http://www.gueei.com/android-binding/, and binds them to the public fields (or getters) of the
 * given models: text, visibility, enabled, checked, source, background, backgroundColor,
 * textColor, itemSource, itemTemplate, dropDownTemplate, onClick, onItemClicked,
 * onItemLongClicked, onItemSelected, selectedPosition. Values are a field name, NOT(name) or "."
 * (the model itself). Changes made on other threads reach the views on the main looper.
 */
public class ViewBinder {
	public static final String NS = "http://www.gueei.com/android-binding/";
	/** In the order they are applied (the adapter before the selection). */
	private static final String[] ATTRS = { "itemTemplate", "dropDownTemplate", "itemSource", "text", "visibility",
			"enabled", "checked", "source", "background", "backgroundColor", "textColor", "selectedPosition",
			"onClick", "onItemClicked", "onItemLongClicked", "onItemSelected" };
	private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app.", "android.view." };

	/** A view and its binding attributes, noted while inflating. */
	private static class Spec {
		final View view;
		final Map<String, String> attrs;

		Spec(View view, Map<String, String> attrs) {
			this.view = view;
			this.attrs = attrs;
		}
	}

	/** An inflated tree, bound (or re-bound, for list rows) to models. */
	public static class Bound {
		public final View root;
		private final List<Spec> specs;
		private final List<Runnable> unbinders = new ArrayList<Runnable>();

		Bound(View root, List<Spec> specs) {
			this.root = root;
			this.specs = specs;
		}

		public void bind(Object... models) {
			for (Spec s : specs) {
				for (String name : ATTRS) {
					String expr = s.attrs.get(name);
					if (expr != null && !name.endsWith("Template")) {
						try {
							bindAttr(this, s, name, expr, models);
						} catch (RuntimeException e) {
							throw new IllegalStateException("cannot bind " + name + "=\"" + expr + "\" on " + s.view, e);
						}
					}
				}
				Selection sel = selectionOf(s.view);
				if (sel != null) {
					sel.sourceChanged();
				}
			}
		}

		public void unbind() {
			for (Runnable r : unbinders) {
				r.run();
			}
			unbinders.clear();
		}
	}

	public static Bound inflateAndBind(Context context, int layoutId, ViewGroup parent, Object... models) {
		Bound b = inflate(context, layoutId, parent);
		b.bind(models);
		return b;
	}

	public static Bound inflate(Context context, final int layoutId, ViewGroup parent) {
		final List<Spec> specs = new ArrayList<Spec>();
		final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parentView, String name, Context ctx, AttributeSet attrs) {
				Map<String, String> found = readAttrs(ctx, attrs);
				if (found.isEmpty()) {
					return null;
				}
				View v = createView(inflater, name, ctx, attrs);
				specs.add(new Spec(v, found));
				return v;
			}

			public View onCreateView(String name, Context ctx, AttributeSet attrs) {
				return onCreateView(null, name, ctx, attrs);
			}
		});
		View root = inflater.inflate(layoutId, parent, false);
		return new Bound(root, specs);
	}

	private static Map<String, String> readAttrs(Context ctx, AttributeSet attrs) {
		Map<String, String> found = new LinkedHashMap<String, String>();
		for (String name : ATTRS) {
			String value = attrs.getAttributeValue(NS, name);
			if (value == null) {
				continue;
			}
			if (name.endsWith("Template")) {
				int id = attrs.getAttributeResourceValue(NS, name, 0);
				if (id == 0) {
					id = layoutId(ctx, value);
				}
				value = String.valueOf(id);
			}
			found.put(name, value.trim());
		}
		return found;
	}

	private static int layoutId(Context ctx, String value) {
		if (value.matches("@\\d+")) {
			return Integer.parseInt(value.substring(1));
		}
		String v = value.startsWith("@") ? value.substring(1) : value;
		String pkg = ctx.getPackageName();
		if (v.startsWith("android:")) {
			pkg = "android";
			v = v.substring(8);
		}
		int slash = v.indexOf('/');
		return ctx.getResources().getIdentifier(slash < 0 ? v : v.substring(slash + 1), "layout", pkg);
	}

	private static View createView(LayoutInflater inflater, String name, Context ctx, AttributeSet attrs) {
		try {
			if (name.indexOf('.') >= 0) {
				return inflater.createView(ctx, name, null, attrs);
			}
			for (String prefix : PREFIXES) {
				try {
					return inflater.createView(ctx, name, prefix, attrs);
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
			throw new ClassNotFoundException(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no view class " + name, e);
		}
	}

	// ---- resolving values ----

	/** A bound value: an observable (two-way where the view allows) or a constant. */
	private static class Ref {
		IObservable<Object> observable;
		Object constant;
		Object model;
		Field field;
		boolean negate;

		Object get() {
			Object v = observable != null ? observable.get() : field != null ? read(field, model) : constant;
			return negate ? Boolean.valueOf(!Boolean.TRUE.equals(v)) : v;
		}

		/** The field's value now (for commands, read when the event comes). */
		Object current() {
			return field != null ? read(field, model) : constant;
		}
	}

	@SuppressWarnings("unchecked")
	private static Ref resolve(String expr, Object[] models) {
		Ref r = new Ref();
		String e = expr.trim();
		// NOT(...) is the only converter form understood here. Other Android-Binding converter
		// expressions, such as IF(...), are looked up as a plain field or getter name, and that
		// lookup ends in the IllegalArgumentException below.
		if (e.startsWith("NOT(") && e.endsWith(")")) {
			r.negate = true;
			e = e.substring(4, e.length() - 1).trim();
		}
		if (e.equals(".")) {
			r.constant = models.length > 0 ? models[0] : null;
			return r;
		}
		for (Object m : models) {
			if (m == null) {
				continue;
			}
			try {
				Field f = m.getClass().getField(e);
				Object v = read(f, m);
				if (v instanceof IObservable) {
					r.observable = (IObservable<Object>) v;
				} else {
					r.model = m;
					r.field = f;
				}
				return r;
			} catch (NoSuchFieldException ignored) {
				// try a getter, then the next model
			}
			for (String getter : new String[] { "get" + e, "is" + e }) {
				try {
					Method g = m.getClass().getMethod(getter);
					Object v = g.invoke(m);
					if (v instanceof IObservable) {
						r.observable = (IObservable<Object>) v;
					} else {
						r.constant = v;
					}
					return r;
				} catch (NoSuchMethodException ignored) {
					// next form
				} catch (Exception ex) {
					throw new IllegalStateException(getter, ex);
				}
			}
		}
		throw new IllegalArgumentException("no public field or getter " + e + " in " + Arrays.toString(models));
	}

	private static Object read(Field f, Object m) {
		try {
			return f.get(m);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// ---- threads ----

	static boolean onMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static void runOnMain(Runnable r) {
		if (onMain()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	/** Runs update now and again (on the main looper) whenever the ref's observable changes. */
	private static void follow(Bound b, Ref ref, final Runnable update) {
		update.run();
		final IObservable<Object> obs = ref.observable;
		if (obs == null) {
			return;
		}
		final Observer o = new Observer() {
			public void onPropertyChanged(IObservable<?> prop, java.util.Collection<Object> initiators) {
				runOnMain(update);
			}
		};
		obs.subscribe(o);
		b.unbinders.add(new Runnable() {
			public void run() {
				obs.unsubscribe(o);
			}
		});
	}

	static CharSequence toText(Object v) {
		if (v == null) {
			return "";
		}
		return v instanceof CharSequence ? (CharSequence) v : String.valueOf(v);
	}

	// ---- attributes ----

	private static void bindAttr(Bound b, final Spec s, String name, String expr, Object[] models) {
		final View view = s.view;
		final Ref ref = resolve(expr, models);
		if (name.equals("text")) {
			final TextView tv = (TextView) view;
			final boolean[] updating = { false };
			follow(b, ref, new Runnable() {
				public void run() {
					CharSequence text = toText(ref.get());
					if (!text.toString().equals(tv.getText().toString())) {
						updating[0] = true;
						tv.setText(text);
						updating[0] = false;
					}
				}
			});
			if (tv instanceof EditText && (Object) ref.observable instanceof gueei.binding.observables.StringObservable && !ref.negate) {
				final TextWatcher w = new TextWatcher() {
					public void beforeTextChanged(CharSequence c, int st, int n, int a) {
					}

					public void onTextChanged(CharSequence c, int st, int bf, int n) {
					}

					public void afterTextChanged(Editable ed) {
						if (!updating[0]) {
							ref.observable.set(ed.toString());
						}
					}
				};
				tv.addTextChangedListener(w);
				b.unbinders.add(new Runnable() {
					public void run() {
						tv.removeTextChangedListener(w);
					}
				});
			}
		} else if (name.equals("visibility")) {
			follow(b, ref, new Runnable() {
				public void run() {
					Object v = ref.get();
					view.setVisibility(v instanceof Integer ? (Integer) v : Boolean.TRUE.equals(v) ? View.VISIBLE : View.GONE);
				}
			});
		} else if (name.equals("enabled")) {
			follow(b, ref, new Runnable() {
				public void run() {
					view.setEnabled(Boolean.TRUE.equals(ref.get()));
				}
			});
		} else if (name.equals("checked")) {
			final CompoundButton cb = (CompoundButton) view;
			follow(b, ref, new Runnable() {
				public void run() {
					boolean v = Boolean.TRUE.equals(ref.get());
					if (cb.isChecked() != v) {
						cb.setChecked(v);
					}
				}
			});
			if (ref.observable != null && !ref.negate) {
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						if (!Boolean.valueOf(isChecked).equals(ref.observable.get())) {
							ref.observable.set(isChecked);
						}
					}
				});
				b.unbinders.add(new Runnable() {
					public void run() {
						cb.setOnCheckedChangeListener(null);
					}
				});
			}
		} else if (name.equals("source")) {
			final ImageView iv = (ImageView) view;
			follow(b, ref, new Runnable() {
				public void run() {
					Object v = ref.get();
					if (v instanceof Integer) {
						iv.setImageResource((Integer) v);
					} else if (v instanceof Bitmap) {
						iv.setImageBitmap((Bitmap) v);
					} else {
						iv.setImageDrawable(v instanceof Drawable ? (Drawable) v : null);
					}
				}
			});
		} else if (name.equals("background")) {
			follow(b, ref, new Runnable() {
				public void run() {
					Object v = ref.get();
					if (v instanceof Integer) {
						view.setBackgroundResource((Integer) v);
					} else {
						view.setBackground(v instanceof Drawable ? (Drawable) v : null);
					}
				}
			});
		} else if (name.equals("backgroundColor")) {
			follow(b, ref, new Runnable() {
				public void run() {
					Object v = ref.get();
					if (v instanceof Integer) {
						view.setBackgroundColor((Integer) v);
					}
				}
			});
		} else if (name.equals("textColor")) {
			follow(b, ref, new Runnable() {
				public void run() {
					Object v = ref.get();
					if (v instanceof Integer) {
						((TextView) view).setTextColor((Integer) v);
					}
				}
			});
		} else if (name.equals("onClick")) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Object c = ref.current();
					if (c instanceof Command) {
						((Command) c).Invoke(v);
					}
				}
			});
		} else if (name.equals("itemSource")) {
			bindItemSource(b, s, ref);
		} else if (name.equals("onItemClicked")) {
			((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
					invokeItem(ref, parent, row, position, id);
				}
			});
		} else if (name.equals("onItemLongClicked")) {
			((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
					invokeItem(ref, parent, row, position, id);
					return true;
				}
			});
		} else if (name.equals("selectedPosition") || name.equals("onItemSelected")) {
			selection(s).bind(b, name, ref);
		}
	}

	private static void invokeItem(Ref ref, AdapterView<?> parent, View row, int position, long id) {
		int p = position - (parent instanceof ListView ? ((ListView) parent).getHeaderViewsCount() : 0);
		BindingAdapter a = adapterOf(parent);
		Object c = ref.current();
		if (c instanceof Command && p >= 0 && (a == null || p < a.getCount())) {
			((Command) c).Invoke(parent, row, Integer.valueOf(p), Long.valueOf(id));
		}
	}

	// ---- lists ----

	private static BindingAdapter adapterOf(AdapterView<?> v) {
		Object a = v.getAdapter();
		if (a instanceof android.widget.WrapperListAdapter) {
			a = ((android.widget.WrapperListAdapter) a).getWrappedAdapter();
		}
		return a instanceof BindingAdapter ? (BindingAdapter) a : null;
	}

	private static Selection selectionOf(View v) {
		if (v instanceof AdapterView && ((AdapterView<?>) v).getOnItemSelectedListener() instanceof Selection) {
			return (Selection) ((AdapterView<?>) v).getOnItemSelectedListener();
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void bindItemSource(Bound b, Spec s, final Ref ref) {
		final AdapterView view = (AdapterView) s.view;
		String t = s.attrs.get("itemTemplate");
		String d = s.attrs.get("dropDownTemplate");
		final BindingAdapter adapter = new BindingAdapter(view, ref, t == null ? 0 : Integer.parseInt(t),
				d == null ? 0 : Integer.parseInt(d));
		adapter.refresh();
		view.setAdapter(adapter);
		follow(b, ref, new Runnable() {
			public void run() {
				adapter.refresh();
				Selection sel = selectionOf(view);
				if (sel != null) {
					sel.sourceChanged();
				}
			}
		});
	}

	/** Rows bound to the items of a list: a snapshot taken on the main thread. */
	static class BindingAdapter extends BaseAdapter {
		private final AdapterView<?> view;
		private final Ref source;
		private final int template;
		private final int dropDownTemplate;
		private List<Object> items = new ArrayList<Object>();
		private final Map<View, Bound> rows = new WeakHashMap<View, Bound>();

		BindingAdapter(AdapterView<?> view, Ref source, int template, int dropDownTemplate) {
			this.view = view;
			this.source = source;
			this.template = template;
			this.dropDownTemplate = dropDownTemplate;
		}

		void refresh() {
			// An ArrayListObservable source gives its snapshot here (its get()).
			Object src = source.get();
			List<Object> copy = new ArrayList<Object>();
			if (src instanceof java.util.Collection) {
				copy.addAll((java.util.Collection<?>) src);
			} else if (src != null && src.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(src); i++) {
					copy.add(Array.get(src, i));
				}
			}
			items = copy;
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return row(position, convertView, parent, template, view instanceof Spinner
					? android.R.layout.simple_spinner_item : android.R.layout.simple_list_item_1);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return row(position, convertView, parent, dropDownTemplate != 0 ? dropDownTemplate : template,
					android.R.layout.simple_spinner_dropdown_item);
		}

		private View row(int position, View convertView, ViewGroup parent, int layout, int plainLayout) {
			Object item = items.get(position);
			if (layout == 0) {
				View v = convertView instanceof TextView && Integer.valueOf(plainLayout).equals(layouts.get(convertView))
						? convertView : LayoutInflater.from(parent.getContext()).inflate(plainLayout, parent, false);
				layouts.put(v, plainLayout);
				((TextView) v).setText(toText(item));
				return v;
			}
			Bound row = convertView != null && Integer.valueOf(layout).equals(layouts.get(convertView))
					? rows.get(convertView) : null;
			if (row == null) {
				row = inflate(parent.getContext(), layout, parent);
				rows.put(row.root, row);
				layouts.put(row.root, layout);
			}
			row.unbind();
			row.bind(item);
			return row.root;
		}

		private final Map<View, Integer> layouts = new WeakHashMap<View, Integer>();
	}

	// ---- selection (spinners) ----

	private static Selection selection(Spec s) {
		Selection sel = selectionOf(s.view);
		if (sel == null) {
			sel = new Selection((AdapterView<?>) s.view);
		}
		return sel;
	}

	/**
	 * selectedPosition (two-way) and onItemSelected: the position is stored before the command
	 * runs. A Spinner fires once by itself when its item source first becomes non-empty, since it
	 * does so only in a layout pass otherwise; a later report of the same position is not repeated.
	 */
	static class Selection implements AdapterView.OnItemSelectedListener {
		private final AdapterView<?> view;
		private Ref position;
		private Ref command;
		private int lastFired = AdapterView.INVALID_POSITION;
		private boolean firstFired;

		Selection(AdapterView<?> view) {
			this.view = view;
			view.setOnItemSelectedListener(this);
		}

		void bind(Bound b, String name, final Ref ref) {
			if (name.equals("onItemSelected")) {
				command = ref;
			} else {
				position = ref;
				Runnable update = new Runnable() {
					public void run() {
						Object v = ref.get();
						if (v instanceof Integer && (Integer) v >= 0 && (Integer) v < view.getCount()
								&& (Integer) v != view.getSelectedItemPosition()) {
							view.setSelection((Integer) v);
						}
					}
				};
				follow(b, ref, update);
			}
		}

		void sourceChanged() {
			if (firstFired || !(view instanceof AbsSpinner) || view.getCount() == 0) {
				return;
			}
			firstFired = true;
			int p = 0;
			Object v = position == null ? null : position.get();
			if (v instanceof Integer && (Integer) v >= 0 && (Integer) v < view.getCount()) {
				p = (Integer) v;
			}
			lastFired = p;
			view.setSelection(p);
			fire(view.getSelectedView(), p, view.getAdapter().getItemId(p));
		}

		public void onItemSelected(AdapterView<?> parent, View row, int p, long id) {
			if (p != lastFired) {
				fire(row, p, id);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

		private void fire(View row, int p, long id) {
			lastFired = p;
			if (position != null && position.observable != null && !Integer.valueOf(p).equals(position.observable.get())) {
				position.observable.set(Integer.valueOf(p));
			}
			Object c = command == null ? null : command.current();
			if (c instanceof Command) {
				((Command) c).Invoke(view, row, Integer.valueOf(p), Long.valueOf(id));
			}
		}
	}
}
