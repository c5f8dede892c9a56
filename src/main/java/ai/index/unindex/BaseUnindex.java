package ai.index.unindex;

import ai.dao.IConn;
import ai.index.BaseIndex;

/**
 * Base of the unindexed data dictionaries, whose ids are assigned by the index rather than by the
 * database.
 */
public abstract class BaseUnindex extends BaseIndex {

	public abstract int saveToIndex();

	public abstract int saveToIndex(IConn conn);

	/**
	 * @return the highest id in the index, 0 when it is empty, -1 on error
	 */
	public abstract int getMaxIndex(IConn conn);

	/**
	 * @return the highest id in the index + 1
	 */
	protected int getNextAvailableUid(IConn conn) {
		return getMaxIndex(conn) + 1;
	}
}
