/*
 * Host stand-in for the phone's NFC field: IsoDep talks to the simulated card (standin.card.EtcCard)
 * placed under the tag's id with place(). A tag whose card has been taken away is lost.
 * Listed as a shadow in robolectric.properties, in place of Robolectric's fixed-answer ShadowIsoDep.
 */
package standin.host;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import standin.card.EtcCard;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
	private static final Map<String, EtcCard> field = new HashMap<String, EtcCard>();
	private static int lostIns = -1;
	private static boolean lostAfterCard;
	private Tag tag;

	/**
	 * A weak field: the next command with instruction byte ins is lost, before the card gets it,
	 * or (processed) after the card has done it and only its answer is lost. -1 loses none.
	 */
	public static void lose(int ins, boolean processed) {
		lostIns = ins;
		lostAfterCard = processed;
	}

	/** Holds card to the phone as the tag id; null takes the card with that id away. */
	public static void place(byte[] id, EtcCard card) {
		if (card == null) {
			field.remove(EtcCard.toHex(id));
		} else {
			field.put(EtcCard.toHex(id), card);
		}
	}

	@Implementation
	protected void __constructor__(Tag tag) {
		this.tag = tag;
	}

	@Implementation
	protected Tag getTag() {
		return tag;
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		card().reset();
		super.connect();
	}

	@Implementation
	@Override
	protected byte[] transceive(byte[] data) throws IOException {
		if (!isConnected()) {
			throw new IllegalStateException("Call connect() first!");
		}
		EtcCard card = card();
		if ((data[1] & 0xFF) == lostIns) {
			lostIns = -1;
			if (lostAfterCard) {
				card.process(data);
			}
			throw new TagLostException("Tag was lost.");
		}
		return card.process(data);
	}

	private EtcCard card() throws TagLostException {
		EtcCard card = field.get(EtcCard.toHex(tag.getId()));
		if (card == null) {
			throw new TagLostException("Tag was lost.");
		}
		return card;
	}
}
