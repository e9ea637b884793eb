/*
 * Fills plain objects from a parsed description DOM by reflection. bind and bindList recurse, so
 * nested elements become nested objects and lists of objects. Fields are found through findField
 * and written through set, which together limit binding to public fields that are neither static
 * nor final. A failure on one child leaves that field as it was, and binding goes on with the next
 * child.
 */
package com.lorsalor.upnp.description;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Copies a description element into an object: each child element and attribute goes to the
 * public field of the same name. String and int fields take the trimmed text; a list field takes
 * one item per child element, of the type the object's CollectionTypeProvider names (a String
 * item is the child's text); any other field type is a nested object bound the same way. Names
 * without a field are skipped.
 */
public class DescriptionBinder {

	public static void bind(Object target, Node node) {
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			Field field = findField(target, attribute.getNodeName());
			// Attributes fill only String fields; an attribute whose name matches an int, list or
			// object field is ignored.
			if (field != null && field.getType() == String.class) {
				set(field, target, attribute.getNodeValue().trim());
			}
		}

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text, comment and whitespace nodes between elements are skipped.
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = child.getNodeName();
			Field field = findField(target, name);
			if (field == null) {
				continue;
			}
			Class<?> type = field.getType();
			try {
				if (type == String.class) {
					set(field, target, child.getTextContent().trim());
				} else if (type == int.class) {
					// Empty or non-numeric text, such as "12px", throws NumberFormatException and
					// leaves the int as it was.
					field.setInt(target, Integer.parseInt(child.getTextContent().trim()));
				} else if (Collection.class.isAssignableFrom(type)) {
					// Without a CollectionTypeProvider, or when it returns null for this name, the
					// list field is left untouched.
					Class<?> itemType = target instanceof CollectionTypeProvider
							? ((CollectionTypeProvider) target).getCollectionType(name) : null;
					// If any item fails to bind, the exception skips the whole list and the field
					// keeps its old value.
					if (itemType != null) {
						set(field, target, bindList(itemType, child));
					}
				} else {
					// newInstance needs an accessible no-argument constructor; otherwise the
					// exception is caught below and the field is skipped.
					Object value = type.newInstance();
					bind(value, child);
					set(field, target, value);
				}
			} catch (NumberFormatException e) {
				// Not a number: the field keeps its default.
			} catch (InstantiationException e) {
				// Not a bindable type.
			} catch (IllegalAccessException e) {
				// Not a bindable type.
			}
		}
	}

	/**
	 * Builds the items from the list element's child elements in document order; a list element
	 * with no children gives an empty list, not null.
	 */
	private static ArrayList<Object> bindList(Class<?> itemType, Node list)
			throws InstantiationException, IllegalAccessException {
		ArrayList<Object> items = new ArrayList<Object>();
		NodeList children = list.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (itemType == String.class) {
				items.add(child.getTextContent().trim());
			} else {
				Object item = itemType.newInstance();
				bind(item, child);
				items.add(item);
			}
		}
		return items;
	}

	private static Field findField(Object target, String name) {
		try {
			Field field = target.getClass().getField(name);
			// getField also finds inherited public fields; a static or final match counts as
			// absent.
			return Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) ? null : field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static void set(Field field, Object target, Object value) {
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
			// Public non-final fields only, so this does not happen.
		}
	}
}
