package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

public class XrefChain implements Iterable<XrefSection>{
	protected LinkedList<XrefSection> sections = null;

	public XrefChain(){
		this.sections = new LinkedList<>();
	}

	/**
	 * The newest section goes to the front. Its index is the section count before adding, so the
	 * first section gets 0.
	 */
	public XrefSection addSection(PdfDictionary trailer){
		XrefSection section = new XrefSection(trailer, sections.size());
		sections.addFirst(section);

		return section;
	}

	public void clear() {
		for (XrefSection xRef : sections) {
			xRef.clear();
		}

		sections.clear();
	}

	/**
	 * Order the trailers based on their byte offsets for the (linearized)
	 * file order. Trailers are ordered according to their logical change
	 * order. Higher indices are chronologically newer, but the byte offsets
	 * may not be ascending (linearized PDF).
	 */
	public void orderByPrev() {
		if (sections.size() < 2) {
			return;
		}

		LinkedList<XrefSection> newSections = new LinkedList<>();
		ArrayList<XrefSection> tmp = new ArrayList<>(sections);

		// -1 means no section has been placed yet, so only a section without Prev can match first.
		int lastOffset = -1;
		int tmpSize = tmp.size();
		XrefSection linearized = null;

		// Each pass moves at most one section. A section without Prev is the oldest and goes to
		// the back. A section whose Prev equals the last placed offset goes to the front, which
		// gives a newest-first order. Prop_XRefByteOffset and Prev must be PdfIntegers, or the
		// casts throw.
		for (int i = 0; !tmp.isEmpty() && i < tmpSize; ++i) {
			Iterator<XrefSection> iter = tmp.iterator();
			while (iter.hasNext()) {
				XrefSection current = iter.next();
				if (current.hasKey("Linearized")) {
					linearized = current;
				}

				PdfDictionary trailerDict = current.getDictionary();

				if (trailerDict.get("Prev") == null) {
					newSections.addLast(current);
					lastOffset = ((PdfInteger)trailerDict.get("Prop_XRefByteOffset")).intValue();
					iter.remove();
					break;
				}

				if (((PdfInteger)trailerDict.get("Prev")).intValue() == lastOffset) {
					newSections.addFirst(current);
					lastOffset = ((PdfInteger)trailerDict.get("Prop_XRefByteOffset")).intValue();
					iter.remove();
					break;
				}
			}

			// The last remaining section goes to the front without its Prev being checked.
			if (tmp.size() == 1) {
				if (tmp.get(0).hasKey("Linearized")) {
					linearized = tmp.get(0);
				}
				newSections.addFirst(tmp.remove(0));
			}
		}

		if (!tmp.isEmpty()) {
			Logger.logWarning("Found " + tmp.size() + " trailers which are not connected by the xref " +
					"offsets to another document version.");

			Logger.logWarning(tmp.toString());
		}

		// A linearized section is moved to the back, so it receives index 0.
		if (linearized != null) {
			newSections.remove(linearized);
			newSections.addLast(linearized);
		}

		// Indices are assigned from the back: the oldest gets 0 and the front gets the highest.
		int index = 0;
		ListIterator<XrefSection> it = newSections.listIterator(newSections.size());

		while (it.hasPrevious()) {
			it.previous().setIndex(index++);
		}

		sections = newSections;
	}

	@Override
	public Iterator<XrefSection> iterator() {
		return sections.iterator();
	}

	/**
	 * Returns all {@link PdfDictionary}s, from all xref sections.
	 *
	 * @return the distinct, non-null dictionaries
	 */
	public Collection<PdfDictionary> getDictionaries() {
		// Collecting into a set merges equal dictionaries and loses the chain order.
		return sections.stream()
				.map(XrefSection::getDictionary)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Return the document's latest trailer.
	 *
	 * @return PdfDictionary of the last trailer.
	 */
	public PdfDictionary getLatestDictionary() {
		// Returns the front section, which is the newest. An empty chain throws
		// NullPointerException.
		return sections.peekFirst().getDictionary();
	}
}
