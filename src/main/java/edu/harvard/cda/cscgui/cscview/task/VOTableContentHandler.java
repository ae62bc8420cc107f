/*
 * Passes every SAX event on to STIL's table handler after recording which enclosing GROUP refers
 * to each FIELD. A FIELD appends a null slot and remembers its ID's index; a FIELDref inside a
 * GROUP fills that slot with the innermost group's ID.
 */
package edu.harvard.cda.cscgui.cscview.task;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.ac.starlink.votable.TableContentHandler;
import uk.ac.starlink.votable.TableHandler;

/**
 * Streams a VOTable into a TableHandler, and keeps in stcGroups one entry per FIELD of the table:
 * the ID of the GROUP that references that FIELD by FIELDref, or null.
 */
public class VOTableContentHandler extends TableContentHandler {
    private List<String> stcGroups;
    /**
     * FIELD ID to its slot in stcGroups; reset at each TABLE, so the list holds only the last
     * table's fields.
     */
    private Map<String, Integer> fieldIndexes = new HashMap<String, Integer>();
    /**
     * IDs of open GROUP elements, innermost on top; a GROUP without an ID pushes null.
     */
    private Deque<String> groups = new LinkedList<String>();

    public VOTableContentHandler(TableHandler tableHandler, List<String> stcGroups) {
        super(false);
        setTableHandler(tableHandler);
        this.stcGroups = stcGroups;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        String name = localName.isEmpty() ? qName : localName;
        if ("TABLE".equals(name)) {
            stcGroups.clear();
            fieldIndexes.clear();
        } else if ("FIELD".equals(name)) {
            if (atts.getValue("ID") != null)
                fieldIndexes.put(atts.getValue("ID"), stcGroups.size());
            stcGroups.add(null);
        } else if ("GROUP".equals(name)) {
            groups.push(atts.getValue("ID"));
        } else if ("FIELDref".equals(name) && !groups.isEmpty()) {
            // A FIELDref to an unknown FIELD, or one not yet seen, changes nothing.
            Integer index = fieldIndexes.get(atts.getValue("ref"));
            if (index != null)
                stcGroups.set(index, groups.peek());
        }
        super.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Pops the ID its GROUP start pushed, keeping the stack matched to the nesting.
        if ("GROUP".equals(localName.isEmpty() ? qName : localName))
            groups.pop();
        super.endElement(namespaceURI, localName, qName);
    }
}
