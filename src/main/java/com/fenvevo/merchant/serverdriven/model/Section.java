/*
 * Describes one section of a screen: its fields or FieldSet, toggle controls and conditions,
 * texts, url, buttons, optional and hidden flags, and background. Fields start as an empty list,
 * so getField can search them without a null check. Buttons and toggleConditions stay null until
 * they are set. Every setter except setBackground is public, so callers can change a section after
 * it is built.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Section extends RefEntity implements Serializable {

	/**
	 * The constants are lowercase, so name() and Background.valueOf use the lowercase spellings
	 * "transparent" and "opaque".
	 */
	public enum Background {
		transparent,
		opaque
	}

	/**
	 * Starts empty, but setFields can store null. After that, getField returns null without
	 * searching, because getEntity checks for a null list.
	 */
	private List<Field> fields = Collections.emptyList();
	private ToggleControls toggleControls;
	private FieldSet fieldset;
	private String footer;
	private String title;
	private boolean optional;
	private List<ToggleCondition> toggleConditions;
	private String url;
	private boolean hidden;
	private String text;
	private String animation;
	private List<ButtonData> buttons;
	private Background background;

	public String getText() {
		return text;
	}

	public List<ToggleCondition> getToggleConditions() {
		return this.toggleConditions;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setToggleControls(ToggleControls toggleControls) {
		this.toggleControls = toggleControls;
	}

	public String getAnimation() {
		return animation;
	}

	public void setAnimation(String animation) {
		this.animation = animation;
	}

	public String getFooter() {
		return footer;
	}

	public ToggleControls getToggleControls() {
		return toggleControls;
	}

	public List<Field> getFields() {
		return fields;
	}

	public Field getField(String fieldRef) {
		// Returns the first field whose ref equals fieldRef, or null when nothing matches or
		// fieldRef is null.
		return getEntity(getFields(), fieldRef);
	}

	public FieldSet getFieldset() {
		return fieldset;
	}

	public List<ButtonData> getButtons() {
		// Unlike Screen.getButtons, this getter returns null when no buttons were set.
		return buttons;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public void setFieldset(FieldSet fieldset) {
		this.fieldset = fieldset;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setButtons(List<ButtonData> buttons) {
		this.buttons = buttons;
	}

	public Background getBackground() {
		return background;
	}

	protected void setBackground(Background background) {
		this.background = background;
	}

	@Override
	public String toString() {
		// Leaves out text, toggleConditions and background.
		final StringBuffer sb = new StringBuffer("Section{");
		sb.append("optional=").append(optional);
		sb.append(", title='").append(title).append('\'');
		sb.append(", footer='").append(footer).append('\'');
		sb.append(", toggleControls=").append(toggleControls);
		sb.append(", fields=").append(fields);
		sb.append(", fieldset=").append(fieldset);
		sb.append(", url='").append(url).append('\'');
		sb.append(", hidden=").append(hidden);
		sb.append(", buttons=").append(buttons);
		sb.append(", animation='").append(animation).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
