/*
 * Describes one server-driven screen: its type, texts, progress, image and animation, plus
 * sections, buttons and a free-form map of supplementary info. Sections and buttons are found by
 * ref through RefEntity.getEntity. Their getters first replace a missing list with an empty one,
 * so those lookups never search a null list. getSuppInfo with a class returns values only when
 * they have the requested type.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Screen extends RefEntity implements Serializable {

	// symbolic definition of possible types, returned from the server
	public enum Type {
		GENERIC_TABLE,
		PAYMENT_OPTIONS,
		INFORMATION,
		READ_CARD,
		SMS_ENTRY,
		MANUAL_PAYMENT,
		RECEIPT,
		APP_SELECT,
		TX_FAILED,
		SIGNATURE,
		INSTALLMENTS,
		TRANSACTION_PROGRESS,
		ADYEN_PAYMENT,
		TIPPING
	}

	public static final String IMAGES = "images";
	public static final String RECEIPT_URLS = "receipt_urls";


	private String message;
	private Integer progress;
	private boolean skippable;
	private String text;
	private SwitchControl switchControl;

	private String title;
	private String subtitle;
	private String url;
	private Animation animation;

	private Map<String, String> image;
	private Type type;
	private List<Section> sections;
	private List<ButtonData> buttons;
	private Map<String,Object> suppInfo;


	public Map<String, Object> getSuppInfo() {
		return suppInfo;
	}

	public <T> T getSuppInfo(String key, Class<T> clazz) {
		// Returns the value only when the key is present and the value is an instance of clazz.
		// For example, asking for Integer when the map holds a String yields null instead of a
		// ClassCastException, and a stored null also yields null.
		return suppInfo != null && suppInfo.containsKey(key)
				&& clazz.isInstance(getSuppInfo().get(key)) ? clazz.cast(getSuppInfo().get(key)) : null;
	}

	public String getMessage() {
		return message;
	}

	public Integer getProgress() {
		return progress;
	}

	public boolean isSkippable() {
		return skippable;
	}

	public String getText() {
		return text;
	}

	public SwitchControl getSwitchControl() {
		return switchControl;
	}

	public boolean hasSwitchControl() {
		return switchControl != null;
	}

	public Type getType() {
		return type;
	}

	protected void setType(Type type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getUrl() {
		return url;
	}

	public List<Section> getSections() {
		// The empty list is stored, so toString prints [] after the first call but null before it.
		if (sections == null) {
			sections = Collections.emptyList();
		}
		return sections;
	}

	public Section getSection(String ref) {
		// Returns the first section whose ref equals the given one, or null when ref is null or
		// nothing matches.
		return getEntity(getSections(), ref);
	}

	public List<ButtonData> getButtons() {
		if (buttons == null) {
			buttons = Collections.emptyList();
		}

		return buttons;
	}

	public ButtonData getButton(String buttonRef) {
		return getEntity(getButtons(), buttonRef);
	}

	public Map<String, String> getImage() {
		return image;
	}


	public Animation getAnimation() {
		return animation;
	}

	@Override
	public String toString() {
		// Leaves out the message, text, url, image, animation and supplementary info.
		return "Screen{" +
				"ref='" + ref + '\'' +
				", type='" + type + '\'' +
				", title='" + title + '\'' +
				", subtitle='" + subtitle + '\'' +
				", sections=" + sections +
				", buttons=" + buttons +
				'}';
	}
}
