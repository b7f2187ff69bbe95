/*
 * Shared base for the list adapters. At construction it stores the row layout id and takes the
 * image manager and controller from the App singleton. It also sends named row actions by
 * reflection: after a host object is registered with setActionHandler, doAction calls each of the
 * host's ActionHandler-annotated methods whose value lists the action name, passing the given
 * arguments.
 */
package com.calrarix.gb.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.calrarix.gb.annotation.ActionHandler;
import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.manager.ImageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T> extends ArrayAdapter<T> {

	protected App app;
	protected ImageManager imm;
	protected MainController ctrl;
	protected int resource;

	/** Object whose {@link ActionHandler} methods receive the actions */
	private Object actionHost;
	/**
	 * Filled by setActionHandler. It stays null until then, and doAction returns early in that
	 * case.
	 */
	private List<Method> actionHandlers;

	public BaseAdapter(Context context, int resource, List<T> list) {
		super(context, resource, list);
		this.resource = resource;
		init();
	}

	private void init() {
		this.app = App.getInstance();
		this.imm = app.getImageManager();
		this.ctrl = app.getCtrl();
	}

	/** @see BaseAdapter#actionHandlers */
	public void setActionHandler(Object host) {
		actionHost = host;
		actionHandlers = new ArrayList<>();
		// getDeclaredMethods covers the host class's own methods only, not inherited ones. Calling
		// setActionHandler again replaces both the host and the list.
		for (Method method : host.getClass().getDeclaredMethods()) {
			ActionHandler handler = method.getAnnotation(ActionHandler.class);
			if (handler == null)
				continue;
			actionHandlers.add(method);
		}
	}

	/**
	 * This does nothing before setActionHandler is called. A method that lists the same name twice
	 * runs twice. An exception from invoke is printed and the loop goes on with the next handler.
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
