/*
 * Generic list adapter that finds its row holder and binder by reflection instead of a
 * hand-written getView. At construction it takes, from the concrete subclass, a nested class
 * annotated ViewHolder and a method annotated Render. For a new row it inflates the layout,
 * creates a holder, lets ResourceHelper.autowire fill it from the view, and stores it as the row's
 * tag. Every getView then calls the render method with that holder and the item. Action dispatch
 * by name works the same way as in BaseAdapter.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.annotation.Render;
import com.calrarix.gb.annotation.ViewHolder;
import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.custom.ResourceHelper;
import com.calrarix.gb.manager.ImageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** {@link ViewHolder}, {@link Render} */
public abstract class BaseAdapter2<T> extends ArrayAdapter<T> {

	protected App app;
	protected ImageManager imm;
	protected MainController ctrl;

	private int resourceId;
	/**
	 * Stays null if the subclass declares no nested class annotated ViewHolder, so subclasses are
	 * expected to declare one.
	 */
	private Class<?> viewHolderClass;
	private Method renderMethod;

	/** Object whose {@link ActionHandler} methods receive the actions */
	private Object actionHost;
	private List<Method> actionHandlers;

	public BaseAdapter2(Context context, int resource, List<T> list) {
		super(context, resource, list);
		this.resourceId = resource;
		init();
	}

	private void init() {
		app = App.getInstance();
		imm = app.getImageManager();
		ctrl = app.getCtrl();
		
		findViewHolderClass();
		findRenderMethod();
	}

	private void findViewHolderClass() {
		// getClass() is the runtime subclass, so only classes nested in that subclass are
		// searched. If several are annotated, which one is taken depends on reflection order.
		Class<?>[] classes = this.getClass().getDeclaredClasses();
		for (Class<?> clazz : classes) {
			ViewHolder viewHolder = clazz.getAnnotation(ViewHolder.class);
			if (viewHolder == null)
				continue;
			viewHolderClass = clazz;
			break;
		}
	}

	private void findRenderMethod() {
		// Only the subclass's own declared methods are searched. If several carry Render, which
		// one is taken depends on reflection order.
		Method[] methods = this.getClass().getDeclaredMethods();
		for (Method method : methods) {
			Render render = method.getAnnotation(Render.class);
			if (render == null)
				continue;
			renderMethod = method;
			break;
		}
	}

	private Object newViewHolder() {
		// declared constructors, so package-private holder classes are found too
		Constructor<?> constructor = viewHolderClass.getDeclaredConstructors()[0];
		try {
			// The holder is an inner class, so its constructor takes the enclosing adapter as its
			// hidden first argument.
			return constructor.newInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = getConvertView(convertView, parent);
		try {
			Object holder = itemView.getTag();
			T item = getItem(position);
			// The render method is called on this adapter with (holder, item), so its parameters
			// must accept those two in that order. Any failure is printed and the row is returned
			// as it is.
			renderMethod.invoke(BaseAdapter2.this, holder, item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemView;
	}

	/**
	 * The holder is created and wired only for a newly inflated row. A recycled row keeps the
	 * holder already in its tag.
	 */
	private View getConvertView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
			Object holder = newViewHolder();
			ResourceHelper.autowire(holder, convertView);
			convertView.setTag(holder);
		}
		return convertView;
	}

	/** @see BaseAdapter2#actionHandlers */
	public void setActionHandler(Object host) {
		// As in BaseAdapter, only the host class's own declared methods are collected, and a later
		// call replaces both host and list.
		actionHost = host;
		actionHandlers = new ArrayList<>();
		for (Method method : host.getClass().getDeclaredMethods()) {
			ActionHandler handler = method.getAnnotation(ActionHandler.class);
			if (handler == null)
				continue;
			actionHandlers.add(method);
		}
	}

	/**
	 * This does nothing until a host is set. Every matching handler is invoked, and an exception
	 * in one does not stop the others.
	 */
	protected void doAction(String action, Object... args) {
		if (actionHost == null)
			return;
		for (Method method : actionHandlers) {
			ActionHandler handler = method.getAnnotation(ActionHandler.class);
			String[] actions = handler.value();
			for (String a : actions) {
				if (a.equals(action)) {
					try {
						method.invoke(actionHost, args);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
