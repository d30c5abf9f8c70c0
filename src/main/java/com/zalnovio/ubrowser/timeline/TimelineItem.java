package com.zalnovio.ubrowser.timeline;

import java.util.Date;

/**TimelineItem - a ubrowser timeline item
 */
public interface TimelineItem {
	
	/**isValid
	 * @return true/false
	 */
	public boolean isValid();
	/** getId
	 * @return item's id
	 */
	public String getId();
	
	/** getDate
	 * @return item's creation Date
	 */
	public Date getDate();
	
	/** getType
	 * @return item's type
	 */
	public String getType();
	
	/** getSource
	 * @return item's source
	 */
	public String getSource();
	
	/** getOrigin
	 * @return item's origin
	 */
	public String getOrigin();
	
	/**getSubject
	 * @return item subject if any or NULL
	 */
	public String getSubject();
	
	/**isFavorite
	 * @return user set as favorite
	 */
	public boolean isFavorite();
	
	/** getPartner
	 * @return partner info
	 */
	public PartnerInfo getPartner();
	
}
