package com.cyvevex.dp4mobile.common.models.xml;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationContext;
import com.cyvevex.dp4mobile.common.models.customization.items.ActionItem;
import com.cyvevex.dp4mobile.common.models.customization.items.Domain;
import com.cyvevex.dp4mobile.common.models.customization.items.InfoItem;
import com.cyvevex.dp4mobile.common.models.customization.items.Separator;
import com.cyvevex.dp4mobile.common.models.customization.menu.AboutItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ActivationKeyItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ActiveTransaction;
import com.cyvevex.dp4mobile.common.models.customization.menu.AddInstanceItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.CancelActivationItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ChangeUserItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.DiagnosticsItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.InstancesItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.MainMenuShortcutItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ProceedActivationItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ProviderInfoItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.RemoveUsersItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.SettingsItem;
import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.profile.transactions.DataFieldDefinition;
import com.cyvevex.dp4mobile.common.models.settings.actions.DeviceAction;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.settings.activation.SignatureFlow;
import com.cyvevex.dp4mobile.common.models.style.RgbColor;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a plain customization document (root element &lt;Customization&gt;) into
 * CustomizationSettings. The document binds to the model classes by name, so the model needs no
 * parser code of its own:
 * <ul>
 * <li>an attribute sets the property of the same name: boolean, int, String, or a colour
 * written #RRGGBB;</li>
 * <li>a child element named after a property of a model type (&lt;Actions&gt;, &lt;Output&gt;,
 * &lt;ScreenOptions&gt;, …) is read into a new object of that type;</li>
 * <li>a child element named after a list-item class (&lt;Transaction&gt;, &lt;Separator&gt;,
 * &lt;AboutItem&gt;, …; &lt;Paragraph&gt; is a text entry) is appended, in document order, to the
 * object's list that holds that class;</li>
 * <li>&lt;Error&gt;, &lt;Message&gt;, &lt;Label&gt;, &lt;Button&gt;, &lt;Input&gt;, &lt;Text&gt; and
 * &lt;Style&gt; with an id attribute fill the lookups of a message catalog;</li>
 * <li>the text of an element without child elements is the text of a text entry or the content of
 * a template;</li>
 * <li>a text entry, an element style and the terms screen's validity get a TextStyle from the
 * element's own style attributes (fontName fontSize textColor alignment underlined fontStyle)
 * unless a child element gives it; a &lt;Title&gt; gets one only when it has such an attribute.</li>
 * </ul>
 * Attributes and elements that name nothing are ignored. Any failure is reported as the signing
 * error, like every failure of the customization load.
 */
public final class CustomizationParser
{
    /**
     * The attribute names that make up a TextStyle. They match TextStyle's setters, so
     * bindAttributes can fill a style from any element.
     */
    private static final List<String> STYLE_ATTRIBUTES = Arrays.asList("fontName", "fontSize", "textColor",
            "alignment", "underlined", "fontStyle");

    /**
     * The classes a list element can be, by tag.
     */
    private static final Map<String, Class<?>> ITEM_TYPES = new HashMap<>();

    static
    {
        // Keyed by simple class name, so the XML tag must equal the class name. Two listed classes
        // with the same simple name would replace each other.
        for (Class<?> type : new Class<?>[] { Transaction.class, TransactionAction.class, DeviceAction.class,
                InfoItem.class, Separator.class, Domain.class, DataFieldDefinition.class, ActivationContext.class,
                ActionItem.class, SignatureFlow.class, InstancesItem.class, AddInstanceItem.class,
                DiagnosticsItem.class, SettingsItem.class, ActivationKeyItem.class, ProviderInfoItem.class,
                ActiveTransaction.class, MainMenuShortcutItem.class, ProceedActivationItem.class,
                CancelActivationItem.class, AboutItem.class, ChangeUserItem.class, RemoveUsersItem.class })
            ITEM_TYPES.put(type.getSimpleName(), type);
        // Paragraph is the one tag that differs from its class name.
        ITEM_TYPES.put("Paragraph", TextElement.class);
    }

    private CustomizationParser()
    {
    }

    public static CustomizationSettings parse(InputStream in) throws ControllerException
    {
        try
        {
            // Uses the default factory, which is not namespace-aware, so getTagName returns the
            // tag exactly as written.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            if (!"Customization".equals(root.getTagName()))
                throw new IllegalArgumentException("root element <" + root.getTagName() + "> is not <Customization>");
            return read(root, new CustomizationSettings());
        }
        catch (Exception ex)
        {
            // Every failure, whether XML syntax, wrong root, bad number or colour, or reflection,
            // becomes the same signing-error ControllerException with the original kept as cause.
            throw new ControllerException(AbstractStaticProperties.getProperty("xmlSigningErrorMessage"), ex);
        }
    }

    /**
     * Fills the colour from a string #RRGGBB (hex digits of either case).
     */
    public static void parseColor(String value, RgbColor color)
    {
        // Exactly '#' followed by six hex digits. Shorthand #RGB, an alpha part, surrounding
        // spaces and null are all rejected.
        if (value == null || !value.matches("#[0-9A-Fa-f]{6}"))
            throw new IllegalArgumentException("not a #RRGGBB colour: " + value);
        // Example: #1A2B3C gives 0x1A2B3C, so red 26, green 43, blue 60.
        int rgb = Integer.parseInt(value.substring(1), 16);
        // The shift binds tighter than &, so this is (rgb >> 16) & 0xFF.
        color.setRed(rgb >> 16 & 0xFF);
        color.setGreen(rgb >> 8 & 0xFF);
        color.setBlue(rgb & 0xFF);
    }

    /**
     * Fills target from element and returns it. The order is: attributes, leaf text, styles from
     * the element's own attributes, then children in document order.
     */
    private static <T> T read(Element element, T target) throws ReflectiveOperationException
    {
        Class<?> type = target.getClass();
        bindAttributes(element, target);
        // Only element nodes count here, so a leaf may still hold text.
        List<Element> children = children(element);

        // Text of a leaf element: a text entry's text or a template's content, taken as is.
        if (children.isEmpty() && element.hasChildNodes())
            for (String property : new String[] { "text", "content" })
            {
                // Both setters are tried, so a class with String setters for both text and content
                // gets the same text in each.
                Method textSetter = setter(type, property);
                // Only a String parameter qualifies. getTextContent keeps whitespace and line
                // breaks as written.
                if (textSetter != null && textSetter.getParameterTypes()[0] == String.class)
                    textSetter.invoke(target, element.getTextContent());
            }

        // Styles given by the element's own attributes, unless a child element gives them; a
        // <Title> gets one only when it has a style attribute.
        if (!("Title".equals(element.getTagName()) && STYLE_ATTRIBUTES.stream().noneMatch(element::hasAttribute)))
            for (Method m : type.getMethods())
                if (m.getName().startsWith("set") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == TextStyle.class
                        && children.stream().noneMatch(c -> c.getTagName().equals(m.getName().substring(3))))
                    m.invoke(target, bindAttributes(element, new TextStyle()));

        for (Element child : children)
        {
            String tag = child.getTagName();
            // Tag X maps to a field named xs: Message looks up messages, Label looks up labels.
            Field lookup = field(type, Character.toLowerCase(tag.charAt(0)) + tag.substring(1) + "s");
            Class<?> itemType = ITEM_TYPES.get(tag);
            // A list is only searched for tags listed in ITEM_TYPES.
            Field list = itemType == null ? null : listFor(type, itemType);
            Method setter = setter(type, tag);
            // Precedence is a map lookup, then a list, then a setter of a non-scalar type. A child
            // that matches none is ignored.
            if (lookup != null && Map.class.isAssignableFrom(lookup.getType()))
            {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) lookup.get(target);
                // The value type is the map's second type argument. The map must already exist,
                // because the parser never creates it. A repeated id replaces the earlier entry.
                map.put(child.getAttribute("id"), read(child, newInstance(typeArgument(lookup, 1))));
            }
            else if (list != null)
            {
                @SuppressWarnings("unchecked")
                List<Object> items = (List<Object>) list.get(target);
                // The list must already exist in the target, because the parser only appends.
                // Items keep document order.
                items.add(read(child, newInstance(itemType)));
            }
            else if (setter != null && !isScalar(setter.getParameterTypes()[0]))
                setter.invoke(target, read(child, newInstance(setter.getParameterTypes()[0])));
        }
        return target;
    }

    /**
     * Sets each attribute that names a scalar setter of target and ignores the rest. Returns
     * target so the call can be chained.
     */
    private static <T> T bindAttributes(Element element, T target) throws ReflectiveOperationException
    {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            Method setter = setter(target.getClass(), attribute.getNodeName());
            if (setter != null && isScalar(setter.getParameterTypes()[0]))
                setter.invoke(target, scalar(setter.getParameterTypes()[0], attribute.getNodeValue()));
        }
        return target;
    }

    private static boolean isScalar(Class<?> type)
    {
        // Only primitive boolean and int are bound: a Boolean or Integer property is never filled
        // from an attribute.
        return type == boolean.class || type == int.class || type == String.class || type == RgbColor.class;
    }

    private static Object scalar(Class<?> type, String value)
    {
        if (type == boolean.class)
            return Boolean.parseBoolean(value.trim());
        if (type == int.class)
            return Integer.parseInt(value.trim());
        if (type == RgbColor.class)
        {
            RgbColor color = new RgbColor();
            parseColor(value.trim(), color);
            return color;
        }
        // Strings are taken untrimmed, unlike the other types.
        return value;
    }

    private static Method setter(Class<?> type, String property)
    {
        // Only the first letter is capitalized, so textColor becomes setTextColor.
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        // getMethods covers only public methods, inherited ones included. The first one-parameter
        // match wins whatever its type.
        for (Method m : type.getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == 1)
                return m;
        return null;
    }

    private static Field field(Class<?> type, String name)
    {
        // Walks up the superclasses, so a field declared in MessageCatalog is found for every
        // subclass; the nearest declaration wins.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name))
                {
                    // The fields are private, so access is opened before they are read.
                    f.setAccessible(true);
                    return f;
                }
        return null;
    }

    /**
     * The list field that holds items of the given class; of several, the one with the most
     * specific element type.
     */
    private static Field listFor(Class<?> type, Class<?> itemType)
    {
        // Example: with a List<Object> and a List<TransactionAction> field, a TransactionAction
        // goes to the second. Between equal element types the last field visited wins, and
        // getDeclaredFields has no guaranteed order.
        Field best = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (List.class.isAssignableFrom(f.getType()) && typeArgument(f, 0).isAssignableFrom(itemType)
                        && (best == null || typeArgument(best, 0).isAssignableFrom(typeArgument(f, 0))))
                    best = f;
        if (best != null)
            best.setAccessible(true);
        return best;
    }

    private static Class<?> typeArgument(Field f, int index)
    {
        // Needs concrete type arguments: a raw List or a wildcard makes these casts throw. listFor
        // calls this for every List field of a class.
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[index];
    }

    private static <T> T newInstance(Class<T> type) throws ReflectiveOperationException
    {
        // Every bound type needs an accessible no-argument constructor, or the parse fails.
        return type.getDeclaredConstructor().newInstance();
    }

    private static List<Element> children(Element element)
    {
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                children.add((Element) nodes.item(i));
        return children;
    }
}
