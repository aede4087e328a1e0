/*
 * SAX handler that turns an XML logging file into a list of configuration objects by reflection.
 * An entry element creates a new T through its no-argument constructor, whatever that
 * constructor's access. Its attributes and the trimmed text of each child element are written to
 * same-named fields of T. Its closing tag adds the object to the list.
 */
package valvirel.core.logging;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes one T for each entry element. The entry's attributes and child elements name fields of T,
 * e.g. &lt;logProps logFile="SECURITYLOG"&gt;&lt;fileName&gt;security.log&lt;/fileName&gt;&lt;/logProps&gt;.
 * Enum fields take the constant of that name; names that match no field are ignored.
 */
final class LoggingPropertiesParser<T> extends DefaultHandler {

    private final String entryElement;
    private final Class<T> type;
    private final List<T> parsed = new ArrayList<T>();

    private T current;
    private final StringBuilder text = new StringBuilder();

    LoggingPropertiesParser(String entryElement, Class<T> type) {
        this.entryElement = entryElement;
        this.type = type;
    }

    List<T> getParsedLogConfigs() {
        return parsed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Text is collected per element and reset at every start, so only a leaf element's own
        // text reaches setProperty.
        text.setLength(0);
        if (current == null && entryElement.equals(qName)) {
            try {
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                current = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new SAXException(e);
            }
            for (int i = 0; i < attributes.getLength(); i++) {
                setProperty(attributes.getQName(i), attributes.getValue(i));
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Elements outside an entry are ignored, since current is null there.
        if (current != null) {
            if (entryElement.equals(qName)) {
                parsed.add(current);
                current = null;
            } else {
                setProperty(qName, text.toString().trim());
            }
        }
        text.setLength(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setProperty(String name, String value) throws SAXException {
        try {
            // Only fields declared on T itself are found; inherited fields and static constants
            // are never set.
            Field field = type.getDeclaredField(name);
            if (Modifier.isStatic(field.getModifiers())) {
                return;
            }
            field.setAccessible(true);
            // Enum values are upper-cased first, so logFile="securitylog" gives SECURITYLOG. Every
            // other field gets the raw string, so a field that is neither String nor enum fails
            // with "Invalid value".
            field.set(current, field.getType().isEnum() ? Enum.valueOf((Class<Enum>) field.getType(), value.toUpperCase()) : value);
        } catch (NoSuchFieldException e) {
            // not a property
        } catch (IllegalArgumentException e) {
            throw new SAXException("Invalid value of " + name + ": " + value);
        } catch (IllegalAccessException e) {
            throw new SAXException(e);
        }
    }
}
