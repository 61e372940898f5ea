/*
 * Turns XML response bodies into model objects, with one public parse method for each kind of
 * document. Each method gets its own reader from newSaxReader, turns the string into a stream with
 * HttpResponseParser.toInputStream, reads a dom4j tree and checks the root name. It then walks the
 * child elements, copying the text of each matched element into a field of a new model object.
 * Names are compared ignoring case everywhere except in parseMosaic, and unknown elements are
 * skipped. Every exception goes to LogUtil.reportException, and the method then returns null, a
 * default object or what it had built so far.
 */
package com.megvii.cubelive.util;

import android.util.Log;

import com.megvii.cubelive.model.MOSAIC;
import com.megvii.cubelive.model.xmlconfig.ALARM_AUDIO;
import com.megvii.cubelive.model.xmlconfig.AUDIO;
import com.megvii.cubelive.model.xmlconfig.CAPTURE;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.CAP_NVR;
import com.megvii.cubelive.model.xmlconfig.DEVICECAP;
import com.megvii.cubelive.model.xmlconfig.DISK;
import com.megvii.cubelive.model.xmlconfig.DST;
import com.megvii.cubelive.model.xmlconfig.EMAIL;
import com.megvii.cubelive.model.xmlconfig.EXCEPTION;
import com.megvii.cubelive.model.xmlconfig.FTP;
import com.megvii.cubelive.model.xmlconfig.IMAGE;
import com.megvii.cubelive.model.xmlconfig.IPADDRESS;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.model.xmlconfig.MOVE;
import com.megvii.cubelive.model.xmlconfig.MOVE_REGIONSV2;
import com.megvii.cubelive.model.xmlconfig.OSD;
import com.megvii.cubelive.model.xmlconfig.P2PV2;
import com.megvii.cubelive.model.xmlconfig.RECORD_SCHEDULE;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.model.xmlconfig.STREAMS;
import com.megvii.cubelive.model.xmlconfig.TIME;
import com.megvii.cubelive.model.xmlconfig.TIME_NTP;
import com.megvii.cubelive.model.xmlconfig.UPDATE_FIRMWARE;
import com.megvii.cubelive.model.xmlconfig.UPDATE_RESULT;
import com.megvii.cubelive.model.xmlconfig.UPDATE_STATUS;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Has only static methods and no fields, so no state passes from one call to the next except
 * through the objects and lists a caller hands in.
 */
public class XmlConfigParser {

	// Reader that never loads external entities or DTDs referenced by the parsed document
	private static SAXReader newSaxReader() {
		// Every public parse method calls this once and uses the reader for a single read, so no
		// reader is shared between calls.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	/**
	 * Returns null when the root is not DiskList, or when parsing fails before the list is
	 * created. Otherwise it returns one DISK for each direct child of the root, in document order.
	 * If an exception is thrown after the list exists, the entries added so far are returned.
	 */
	public static List<DISK> parseDiskList(String data) {
		SAXReader saxReader = newSaxReader();
		List<DISK> list = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = saxReader.read(in);
			Element rootElement = document.getRootElement();

			// The comparison ignores case, so a root named diskList or DISKLIST is accepted as
			// well.
			if (!"DiskList".equalsIgnoreCase(rootElement.getName())) {
				list = null;
			} else {
				list = new ArrayList<DISK>();

				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element diskElement = (Element) iter.next();
					// The DISK is created and added before and regardless of the name check. A
					// child not named Disk therefore still adds an entry whose fields stay at
					// DISK's defaults. For example, a root with two Disk children and one other
					// child yields three entries.
					DISK disk = new DISK();
					if ("Disk".equalsIgnoreCase(diskElement.getName())) {
						for (Iterator iter1 = diskElement.elementIterator(); iter1
								.hasNext();) {
							Element subElement = (Element) iter1.next();
							if ("DiskID".equalsIgnoreCase(subElement.getName())) {
								// Every field holds the raw element text with no number
								// conversion. If the same tag appears twice in one Disk, the later
								// text replaces the earlier.
								disk.DiskID = subElement.getText();
							} else if ("DiskTypeName".equalsIgnoreCase(subElement
									.getName())) {
								disk.DiskTypeName = subElement.getText();
							} else if ("TotalCapacity".equalsIgnoreCase(subElement
									.getName())) {
								disk.TotalCapacity = subElement.getText();
							} else if ("AvailableCapacity"
									.equalsIgnoreCase(subElement.getName())) {
								disk.AvailableCapacity = subElement.getText();
							} else if ("DiskStorageType"
									.equalsIgnoreCase(subElement.getName())) {
								disk.DiskStorageType = subElement.getText();
							} else if ("DiskStorageAttribute"
									.equalsIgnoreCase(subElement.getName())) {
								disk.DiskStorageAttribute = subElement.getText();
							} else if ("PictureCapacityPercent"
									.equalsIgnoreCase(subElement.getName())) {
								disk.PictureCapacityPercent = subElement.getText();
							} else if ("RecordCapacityPercent"
									.equalsIgnoreCase(subElement.getName())) {
								disk.RecordCapacityPercent = subElement.getText();
							} else if ("DiskFormatStatus"
									.equalsIgnoreCase(subElement.getName())) {
								disk.DiskFormatStatus = subElement.getText();
							}
						}
					}
					list.add(disk);
				}
			}
		} catch (Exception e) {
			// The list is assigned before the loop begins, so after a failure midway the caller
			// still gets the disks read so far instead of null.
			LogUtil.reportException(e);
		}
		return list;
	}

	/**
	 * Builds one map for each child of MainStreamCapabilityList, without checking the child's
	 * name. Key "main" always holds a one-element list with that entry's own ID, size and
	 * MaxFrameRate. Keys "sub" and "sec" appear only when the entry contains
	 * SubStreamCapabilityList or SecondStreamCapabilityList. So an entry with a sub list but no
	 * second list gives a map with keys main and sub.
	 */
	private static List<Map<String, List<STREAMS.Capability>>> parseMainCapabilities(
			Element e) {
		List<Map<String, List<STREAMS.Capability>>> list = new ArrayList<Map<String, List<STREAMS.Capability>>>();
		for (Iterator iter = e.elementIterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			Iterator it = element.elementIterator();
			// One Capability stands for the main stream of this entry. Fields whose element is
			// missing keep Capability's defaults.
			STREAMS.Capability main = new STREAMS.Capability();
			List<STREAMS.Capability> mainlist = new ArrayList<STREAMS.Capability>();
			Map<String, List<STREAMS.Capability>> map = new HashMap<String, List<STREAMS.Capability>>();
			while (it.hasNext()) {
				Element sub = (Element) it.next();
				if ("ID".equalsIgnoreCase(sub.getName())) {
					main.ID = sub.getText();
				} else if ("ResolutionWidth"
						.equalsIgnoreCase(sub.getName())) {
					main.ResolutionWidth = sub.getText();
				} else if ("ResolutionHeigth"
						.equalsIgnoreCase(sub.getName())) {
					main.ResolutionHeigth = sub.getText();
				} else if ("MaxFrameRate".equalsIgnoreCase(sub
						.getName())) {
					main.MaxFrameRate = sub.getText();
				} else if ("SubStreamCapabilityList"
						.equalsIgnoreCase(sub.getName())) {
					// put replaces any earlier value, so when an entry has two
					// SubStreamCapabilityList elements only the last one is kept.
					map.put("sub", parseCapabilityList(sub));
				} else if ("SecondStreamCapabilityList"
						.equalsIgnoreCase(sub.getName())) {
					map.put("sec", parseCapabilityList(sub));
				}
			}
			mainlist.add(main);
			// Because "main" is added after the loop over the entry's children, it is present even
			// when the entry has no children.
			map.put("main", mainlist);
			list.add(map);
		}
		return list;
	}

	/**
	 * Each child of the list element yields one Capability, whatever the child is called, and
	 * unknown grandchildren are ignored. A list element with no children returns an empty list,
	 * never null.
	 */
	private static List<STREAMS.Capability> parseCapabilityList(Element e) {
		Iterator iter = e.elementIterator();
		List<STREAMS.Capability> list = new ArrayList<STREAMS.Capability>();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			Iterator it = element.elementIterator();
			STREAMS.Capability capability = new STREAMS.Capability();
			while (it.hasNext()) {
				Element sub = (Element) it.next();
				if ("ID".equalsIgnoreCase(sub.getName())) {
					capability.ID = sub.getText();
				} else if ("ResolutionWidth"
						.equalsIgnoreCase(sub.getName())) {
					capability.ResolutionWidth = sub.getText();
				} else if ("ResolutionHeigth"
						.equalsIgnoreCase(sub.getName())) {
					capability.ResolutionHeigth = sub.getText();
				} else if ("MaxFrameRate".equalsIgnoreCase(sub
						.getName())) {
					capability.MaxFrameRate = sub.getText();
				}
			}
			list.add(capability);
		}
		return list;
	}

	/**
	 * Adds to the caller's list and returns that same list, so the caller can pass the result of
	 * one call into the next to gather entries. Only children named streamCodecCapability produce
	 * entries, and each entry reads ID and Codec.
	 */
	private static List<STREAMS.CodecCapability> parseCodecCapabilities(Element e,
													   List<STREAMS.CodecCapability> list) {
		Iterator iter = e.elementIterator();
		while (iter.hasNext()) {
			Element subelement = (Element) iter.next();
			if ("streamCodecCapability"
					.equalsIgnoreCase(subelement.getName())) {
				Iterator it = subelement.elementIterator();
				// Created only for matching children, so other children of the codec list add
				// nothing, unlike parseCapabilityList.
				STREAMS.CodecCapability codecCapability = new STREAMS.CodecCapability();
				while (it.hasNext()) {
					Element sub2 = (Element) it.next();
					if ("ID".equalsIgnoreCase(sub2.getName())) {
						codecCapability.ID = sub2.getText();
					} else if ("Codec".equalsIgnoreCase(sub2.getName())) {
						codecCapability.Codec = sub2.getText();
					}
				}
				list.add(codecCapability);
			}
		}
		return list;
	}

	/**
	 * The root name is not checked here; any root whose children include the two list names is
	 * read. Unlike most methods in this class it never returns a partial object: any failure
	 * yields null.
	 */
	public static STREAMS parseStreams(String data) {
		SAXReader reader = newSaxReader();

		STREAMS streams = new STREAMS();
		try {
			// fails (and returns null) for null data
			data.length();
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			// Both collections start out empty. A document with neither section therefore yields a
			// STREAMS whose capList and codecList are empty lists, not null.
			List<Map<String, List<STREAMS.Capability>>> l = new ArrayList<Map<String, List<STREAMS.Capability>>>();
			List<STREAMS.CodecCapability> codecList = new ArrayList<STREAMS.CodecCapability>();

			for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
				Element childElement = (Element) iter.next();
				if ("MainStreamCapabilityList".equalsIgnoreCase(childElement
						.getName())) {
					// Plain assignment, so when MainStreamCapabilityList appears twice only the
					// last one survives. Codec lists instead accumulate because codecList is
					// passed back in.
					l = parseMainCapabilities(childElement);
				} else if ("CodecCapabilityList".equalsIgnoreCase(childElement.getName())) {
					codecList = parseCodecCapabilities(childElement, codecList);
				}
			}
			// The fields are set only after the whole walk succeeds. On failure the object is
			// dropped and null is returned, as the catch shows.
			streams.capList = l;
			streams.codecList = codecList;
		} catch (Exception e) {
			LogUtil.reportException(e);
			return null;
		}
		return streams;
	}

	/**
	 * The null check sits outside the try, so the exception it raises reaches the caller and is
	 * not passed to LogUtil. A root other than StreamConfig, or any later parse failure, gives
	 * null.
	 */
	public static STREAMS.StreamConfig parseStreamConfig(String data) {
		SAXReader reader = newSaxReader();
		// throws for null data
		data.length();

		STREAMS.StreamConfig streamConfig = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			// The root check ignores case, so streamconfig is accepted as well.
			if (!"StreamConfig".equalsIgnoreCase(rootElement.getName())) {
				return null;
			}

			streamConfig = new STREAMS.StreamConfig();
			for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
				Element firstElement = (Element) iter.next();

				if ("ID".equalsIgnoreCase(firstElement.getName())) {
					streamConfig.ID = firstElement.getText();
				} else if ("StreamType".equalsIgnoreCase(firstElement
						.getName())) {
					streamConfig.StreamType = firstElement.getText();
				} else if ("VideoCodecType".equalsIgnoreCase(firstElement
						.getName())) {
					streamConfig.VideoCodecType = firstElement
							.getText();
				} else if ("ResolutionWidth".equalsIgnoreCase(firstElement
						.getName())) {
					streamConfig.ResolutionWidth = firstElement.getText();
				} else if ("ResolutionHeigth".equalsIgnoreCase(firstElement
						.getName())) {
					streamConfig.ResolutionHeigth = firstElement.getText();
				} else if ("FrameRate".equalsIgnoreCase(firstElement.getName())) {
					streamConfig.FrameRate = firstElement.getText();
				} else if ("BitrateType".equalsIgnoreCase(firstElement
						.getName())) {
					streamConfig.BitrateType = firstElement.getText();
				} else if ("Bitrate".equalsIgnoreCase(firstElement.getName())) {
					streamConfig.Bitrate = firstElement.getText();
				} else if ("FixedQuality".equalsIgnoreCase(firstElement
						.getName())) {
					streamConfig.FixedQuality = firstElement.getText();
				} else if ("keyFrameInterval".equalsIgnoreCase(firstElement
						.getName())) {
					streamConfig.keyFrameInterval = firstElement.getText();
				} else if ("Transport".equalsIgnoreCase(firstElement.getName())) {
					streamConfig.Transport = "";
					// Only the RTSPURI child of Transport is read, into Transport_RTSPURI; other
					// transport children are ignored.
					for (Iterator iter2 = firstElement.elementIterator(); iter2
							.hasNext();) {
						Element elementTransport = (Element) iter2.next();
						if ("RTSPURI".equalsIgnoreCase(elementTransport
								.getName())) {
							streamConfig.Transport_RTSPURI = elementTransport
									.getText();
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
			return null;
		}
		return streamConfig;
	}

	/**
	 * Returns null when the root is not DST. On a failure it returns null if the failure came
	 * before the DST was created, and otherwise the partly filled DST. All seven fields keep the
	 * element text unchanged.
	 */
	public static DST parseDst(String data) {
		SAXReader reader = newSaxReader();

		DST dst = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"DST".equalsIgnoreCase(rootElement.getName())) {
				return null;
			}

			dst = new DST();
			for (Iterator i = rootElement.elementIterator(); i.hasNext();) {
				Element firstElement = (Element) i.next();

				if ("Enable".equalsIgnoreCase(firstElement.getName())) {
					dst.Enable = firstElement.getText();
				} else if ("Mode".equalsIgnoreCase(firstElement.getName())) {
					dst.Mode = firstElement.getText();
				} else if ("TimeDifference".equalsIgnoreCase(firstElement
						.getName())) {
					dst.TimeDifference = firstElement.getText();
				} else if ("DateModeStart".equalsIgnoreCase(firstElement
						.getName())) {
					dst.DateModeStart = firstElement.getText();
				} else if ("DateModeStop".equalsIgnoreCase(firstElement
						.getName())) {
					dst.DateModeStop = firstElement.getText();
				} else if ("WeekModeStart".equalsIgnoreCase(firstElement
						.getName())) {
					dst.WeekModeStart = firstElement.getText();
				} else if ("WeekModeStop".equalsIgnoreCase(firstElement
						.getName())) {
					dst.WeekModeStop = firstElement.getText();
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return dst;
	}

	/**
	 * Reads DateTimeFormat, TimeFormat and SystemTime as raw strings from a Time root. It returns
	 * null for any other root or for a failure before the TIME exists.
	 */
	public static TIME parseTime(String data) {
		SAXReader reader = newSaxReader();

		TIME time = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"Time".equalsIgnoreCase(rootElement.getName())) {
				return null;
			}

			time = new TIME();
			for (Iterator i = rootElement.elementIterator(); i.hasNext();) {
				Element firstElement = (Element) i.next();
				if ("DateTimeFormat".equalsIgnoreCase(firstElement.getName())) {
					time.DateTimeFormat = firstElement.getText();
				} else if ("TimeFormat".equalsIgnoreCase(firstElement.getName())) {
					time.TimeFormat = firstElement.getText();
				} else if ("SystemTime".equalsIgnoreCase(firstElement.getName())) {
					time.SystemTime = firstElement.getText();
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return time;
	}


	/**
	 * Copies Enable, ServerName, TimeZone and TimeSyncInterval from an NTP root. TimeSyncInterval
	 * is kept as text, so no range is checked here.
	 */
	public static TIME_NTP parseNtp(String data) {
		SAXReader reader = newSaxReader();
		TIME_NTP ntp = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"NTP".equalsIgnoreCase(rootElement.getName())) {
				ntp = null;
			} else {
				ntp = new TIME_NTP();

				for (Iterator i = rootElement.elementIterator(); i.hasNext();) {
					Element firstElement = (Element) i.next();

					if ("Enable".equalsIgnoreCase(firstElement.getName())) {
						ntp.Enable = firstElement.getText();
					} else if ("ServerName".equalsIgnoreCase(firstElement.getName())) {
						ntp.ServerName = firstElement.getText();
					} else if ("TimeZone".equalsIgnoreCase(firstElement.getName())) {
						ntp.TimeZone = firstElement.getText();
					} else if ("TimeSyncInterval".equalsIgnoreCase(firstElement.getName())) {
						ntp.TimeSyncInterval = firstElement.getText();
					}

				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return ntp;
	}

	/**
	 * Reads requestURL and statusCode from a ResponseStatus root. statusCode stays a string, so
	 * callers compare or convert it themselves. Any other root gives null.
	 */
	public static RESPONSESTATUS parseResponseStatus(String data) {
		SAXReader reader = newSaxReader();
		RESPONSESTATUS rs = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"ResponseStatus".equalsIgnoreCase(rootElement.getName())) {
				rs = null;
			} else {
				rs = new RESPONSESTATUS();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element element = (Element) iter.next();
					if ("requestURL".equalsIgnoreCase(element.getName())) {
						rs.requestURL = element.getText();
					} else if ("statusCode".equalsIgnoreCase(element.getName())) {
						rs.statusCode = element.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return rs;
	}

	/**
	 * Accepts a Device root and reads only the _4G and cloud_upgrade values inside FunctionList;
	 * other children of Device are skipped. parseCapNvr and parseCapAlarm also accept a Device
	 * root, and each reads different children of it.
	 */
	public static DEVICECAP parseDeviceCapability(String data) {
		SAXReader reader = newSaxReader();

		DEVICECAP deviceCapability = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"Device".equalsIgnoreCase(rootElement.getName())) {
				deviceCapability = null;
			} else {
				deviceCapability = new DEVICECAP();

				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element firstElement = (Element) iter.next();
					if ("FunctionList".equalsIgnoreCase(firstElement.getName())) {
						for (Iterator iter1 = firstElement.elementIterator(); iter1
								.hasNext();) {
							Element functionListElement = (Element) iter1.next();
							if ("_4G".equalsIgnoreCase(functionListElement.getName())) {
								deviceCapability._4G = functionListElement
										.getText();
							} else if ("cloud_upgrade"
									.equalsIgnoreCase(functionListElement
											.getName())) {
								deviceCapability.cloud_upgrade = functionListElement
										.getText();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return deviceCapability;
	}

	/**
	 * Never returns null, because the result is created before the try. A wrong root, a parse
	 * failure or an empty body all yield an UPDATE_RESULT whose fields keep their defaults.
	 * Callers must therefore inspect the fields rather than test for null.
	 */
	public static UPDATE_RESULT parseUpgradeResult(String data) {
		SAXReader reader = newSaxReader();
		UPDATE_RESULT result = new UPDATE_RESULT();
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			// The fields are filled only when the root is UpgradeStatus; any other root leaves
			// them at their defaults.
			if ("UpgradeStatus".equalsIgnoreCase(rootElement.getName())) {
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element element = (Element) iter.next();
					if ("Status".equalsIgnoreCase(element.getName())) {
						result.Status = element.getText();
					} else if ("Passport".equalsIgnoreCase(element.getName())) {
						result.Passport = element.getText();
					} else if ("FirmwareName".equalsIgnoreCase(element
							.getName())) {
						result.FirmwareName = element.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return result;
	}

	/**
	 * Like parseUpgradeResult, this always returns an object. The root must be named Status and
	 * one of its children is also named Status, so the name check on the child is separate from
	 * the check on the root.
	 */
	public static UPDATE_STATUS parseUpgradeStatus(String data) {
		SAXReader reader = newSaxReader();

		UPDATE_STATUS status = new UPDATE_STATUS();
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if ("Status".equalsIgnoreCase(rootElement.getName())) {
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element subElement = (Element) iter.next();
					if ("Status".equalsIgnoreCase(subElement.getName())) {
						status.Status = subElement.getText();
					} else if ("TotalSize".equalsIgnoreCase(subElement
							.getName())) {
						status.TotalSize = subElement.getText();
					} else if ("SentSize".equalsIgnoreCase(subElement
							.getName())) {
						status.SentSize = subElement.getText();
					} else if ("Passport".equalsIgnoreCase(subElement
							.getName())) {
						status.Passport = subElement.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return status;
	}

	/**
	 * Always returns a list, which is empty when the root is not FirmwareList or when the read
	 * fails. A failure midway keeps the firmwares already added.
	 */
	public static List<UPDATE_FIRMWARE> parseFirmwareList(String data) {
		SAXReader reader = newSaxReader();
		List<UPDATE_FIRMWARE> list = new ArrayList<UPDATE_FIRMWARE>();

		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if ("FirmwareList".equalsIgnoreCase(rootElement.getName())) {
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element firmwareElement = (Element) iter.next();
					// Unlike parseDiskList, the entry is added only inside the Firmware branch, so
					// other children of the root never produce an entry.
					UPDATE_FIRMWARE firmware = new UPDATE_FIRMWARE();
					if ("Firmware"
							.equalsIgnoreCase(firmwareElement.getName())) {
						for (Iterator iter1 = firmwareElement
								.elementIterator(); iter1.hasNext();) {
							Element subElement = (Element) iter1.next();
							if ("Name".equalsIgnoreCase(subElement.getName())) {
								firmware.Name = subElement.getText();
							} else if ("Version".equalsIgnoreCase(subElement
									.getName())) {
								firmware.Version = subElement.getText();
							} else if ("TotalSize".equalsIgnoreCase(subElement
									.getName())) {
								firmware.TotalSize = subElement.getText();
							} else if ("Desc".equalsIgnoreCase(subElement
									.getName())) {
								firmware.Desc = subElement.getText();
								// getText has already decoded one level of XML escaping, so this
								// turns text that was escaped twice into markup. For example,
								// &amp;lt;b&amp;gt; in the document becomes &lt;b&gt; from
								// getText, and then <b> here.
								firmware.Desc = firmware.Desc.replace("&lt;", "<");
								firmware.Desc = firmware.Desc.replace("&gt;", ">");
								firmware.langEn = firmware.Desc;
							}
						}
						list.add(firmware);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return list;
	}

	/**
	 * Builds one P2PV2 for each P2P child of a P2PList root, copying ID into id and UUID into
	 * uuid. It returns an empty list for another root or a failure before any entry exists.
	 */
	public static List<P2PV2> parseP2pList(String data) {
		SAXReader reader = newSaxReader();
		List<P2PV2> list = new ArrayList<P2PV2>();

		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if ("P2PList".equalsIgnoreCase(rootElement.getName())) {
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element p2plistline = (Element) iter.next();
					if ("P2P".equalsIgnoreCase(p2plistline.getName())) {
						P2PV2 p2pv2 = new P2PV2();
						for (Iterator iter1 = p2plistline.elementIterator(); iter1.hasNext();) {
							Element subElement = (Element) iter1.next();
							if ("ID".equalsIgnoreCase(subElement.getName())) {
								p2pv2.id = subElement.getText();
							} else if ("UUID".equalsIgnoreCase(subElement.getName())) {
								p2pv2.uuid = subElement.getText();
							}
						}
						list.add(p2pv2);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return list;
	}

	/**
	 * Reads only SubHistoryStreamSupport from a Device root, as raw text. It returns null for any
	 * other root.
	 */
	public static CAP_NVR parseCapNvr(String data) {
		SAXReader reader = newSaxReader();

		CAP_NVR nvr = null;
		try {

			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"Device".equalsIgnoreCase(rootElement.getName())) {
				nvr = null;
			} else {
				nvr = new CAP_NVR();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element firstElement = (Element) iter.next();
					if ("SubHistoryStreamSupport"
							.equalsIgnoreCase(firstElement.getName())) {
						nvr.SubHistoryStreamSupport = firstElement.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return nvr;
	}


	/**
	 * Folds the nested groups Scene, Basic, Color, Exposure and WhiteBlance into flat fields that
	 * carry the group as a prefix. The parent element decides the field: Mode under Scene goes to
	 * Scene_Mode, under Color to Color_Mode and under WhiteBlance to WhiteBlance_Mode. Unknown
	 * groups and their children are ignored.
	 */
	public static IMAGE parseImage(String data) {
		SAXReader reader = newSaxReader();

		IMAGE image = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"Image".equalsIgnoreCase(rootElement.getName())) {
				image = null;
			} else {
				image = new IMAGE();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					if ("ID".equalsIgnoreCase(element.getName())) {
						image.ID = element.getText();
					} else if ("Scene".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("Support".equalsIgnoreCase(element1.getName())) {
								image.Scene_Support = element1.getText();
							} else if ("Mode".equalsIgnoreCase(element1.getName())) {
								image.Scene_Mode = element1.getText();
							} else if ("LDC".equalsIgnoreCase(element1.getName())) {
								image.Scene_LDC = element1.getText();
							} else if ("Fog".equalsIgnoreCase(element1.getName())) {
								image.Scene_Fog = element1.getText();
							} else if ("FogValue".equalsIgnoreCase(element1.getName())) {
								image.Scene_FogValue = element1.getText();
							} else if ("Corridor".equalsIgnoreCase(element1.getName())) {
								image.Scene_Corridor = element1.getText();
							} else if ("Gamma".equalsIgnoreCase(element1.getName())) {
								image.Scene_Gamma = element1.getText();
							}

						}
					} else if ("Basic".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("powerLineFrequencyMode".equalsIgnoreCase(element1.getName())) {
								image.Basic_powerLineFrequencyMode = element1.getText();
							} else if ("NoiseReduce".equalsIgnoreCase(element1.getName())) {
								image.Basic_NoiseReduce = element1.getText();
							} else if ("BLC".equalsIgnoreCase(element1.getName())) {
								image.Basic_BLC = element1.getText();
							} else if ("WDR".equalsIgnoreCase(element1.getName())) {
								image.Basic_WDR = element1.getText();
							} else if ("FlipMode".equalsIgnoreCase(element1.getName())) {
								image.Basic_FlipMode = element1.getText();
							}
						}
					} else if ("Color".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("Mode".equalsIgnoreCase(element1.getName())) {
								image.Color_Mode = element1.getText();
							} else if ("Brightness".equalsIgnoreCase(element1.getName())) {
								image.Color_Brightness = element1.getText();
							} else if ("Contrast".equalsIgnoreCase(element1.getName())) {
								image.Color_Contrast = element1.getText();
							} else if ("Saturation".equalsIgnoreCase(element1.getName())) {
								image.Color_Saturation = element1.getText();
							} else if ("Hue".equalsIgnoreCase(element1.getName())) {
								image.Color_Hue = element1.getText();
							} else if ("Sharpness".equalsIgnoreCase(element1.getName())) {
								image.Color_Sharpness = element1.getText();
							}
						}
					} else if ("Exposure".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("IrisType".equalsIgnoreCase(element1.getName())) {
								image.Exposure_IrisType = element1.getText();
							} else if ("shutter".equalsIgnoreCase(element1.getName())) {
								image.Exposure_shutter = element1.getText();
							} else if ("Gain".equalsIgnoreCase(element1.getName())) {
								image.Exposure_Gain = element1.getText();
							} else if ("Shuttermode".equalsIgnoreCase(element1.getName())) {
								image.Exposure_Shuttermode = element1.getText();
							}
						}
					} else if ("WhiteBlance".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("Mode".equalsIgnoreCase(element1.getName())) {
								image.WhiteBlance_Mode = element1.getText();
							} else if ("GainRed".equalsIgnoreCase(element1.getName())) {
								image.WhiteBlance_GainRed = element1.getText();
							} else if ("GainBlue".equalsIgnoreCase(element1.getName())) {
								image.WhiteBlance_GainBlue = element1.getText();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return image;
	}


	/**
	 * All names here are compared with equals, so case matters. A root named mosaic gives null,
	 * and an element named enable is skipped.
	 */
	public static MOSAIC parseMosaic(String data) {
		SAXReader reader = newSaxReader();

		MOSAIC mosaic = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);

			Element rootElement = document.getRootElement();
			if (!"Mosaic".equals(rootElement.getName())) {
				mosaic = null;
			} else {
				mosaic = new MOSAIC();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element firstElement = (Element) iter.next();
					if ("Enable".equals(firstElement.getName())) {
						// Only the exact text true sets Enable; TRUE or false leave the field at
						// MOSAIC's default.
						if ("true".equals(firstElement.getText())) {
							mosaic.Enable = "true";
						}
					} else if ("MosaicRegionList".equals(firstElement.getName())) {
						Iterator iter1 = firstElement.elementIterator();
						while (iter1.hasNext()) {
							Element regionElement = (Element) iter1.next();
							// A region is created for every child of MosaicRegionList, but only
							// children named Region are appended. They are added to mosaic.list in
							// document order, with corner values kept as text.
							MOSAIC.Mosaic_Region region = new MOSAIC.Mosaic_Region();
							if ("Region".equals(regionElement.getName())) {
								Iterator iter2 = regionElement.elementIterator();
								while (iter2.hasNext()) {
									Element element = (Element) iter2.next();
									if ("ID".equals(element.getName())) {
										region.ID = element.getText();
									} else if ("TopLeftX".equals(element.getName())) {
										region.TopLeftX = element.getText();
									} else if ("TopLeftY".equals(element.getName())) {
										region.TopLeftY = element.getText();
									} else if ("BottomRightX".equals(element.getName())) {
										region.BottomRightX = element.getText();
									} else if ("BottomRightY".equals(element.getName())) {
										region.BottomRightY = element.getText();
									}
								}
								mosaic.list.add(region);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return mosaic;
	}

	/**
	 * Walks the tree depth first: the element's name, then each attribute, then its text, then the
	 * children in order. Output goes to the Android log at error level under the tag dev_osd, and
	 * the recursion is as deep as the document nests.
	 */
	public static void dumpElement(Element e) {
		// 打印元素名
		Log.e("dev_osd", "当前节点的名称：" + e.getName());
		// 获取该元素的属性集合
		List<Attribute> as = e.attributes();
		for (Attribute a : as) {
			// 打印属性的名字和属性值
			Log.e("dev_osd", "属性"+a.getName() + ":" + a.getValue());
		}
		// 文本不为空时才输出text
		if (!e.getTextTrim().equalsIgnoreCase(""))
			Log.e("dev_osd", e.getName() + "："+ e.getText() );
		// 获取该节点下的子元素的集合
		List<Element> list = e.elements();
		// 递归子元素
		for (Element e1 : list) {
			dumpElement(e1);
		}
	}

	/**
	 * Reads the document and logs it through dumpElement from the root down. It returns nothing,
	 * and a failure is only reported.
	 */
	public static void dumpXml(String data) {
		SAXReader reader = newSaxReader();
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();
			dumpElement(rootElement);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Expects a Pictures root (live view) or an IrCutFillter root (the night-vision page). The
	 * LightFillingMode or Mode element is stored in the field Mode; the other six fields take the
	 * element with the same name.
	 */
	public static IRCUT parseIrCut(String data) {
		SAXReader reader = newSaxReader();

		IRCUT ircut = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();
			if (!"Pictures".equalsIgnoreCase(rootElement.getName())
					&& !"IrCutFillter".equalsIgnoreCase(rootElement.getName())) {
				ircut = null;
			} else {
				ircut = new IRCUT();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element firstElement = (Element) iter.next();
					if ("LightFillingMode".equalsIgnoreCase(firstElement
							.getName()) || "Mode".equalsIgnoreCase(firstElement.getName())) {
						ircut.Mode = firstElement.getText();
					} else if ("DayStartTime".equalsIgnoreCase(firstElement
							.getName())) {
						ircut.DayStartTime = firstElement.getText();
					} else if ("DayEndTime".equalsIgnoreCase(firstElement
							.getName())) {
						ircut.DayEndTime = firstElement.getText();
					} else if ("Sensitivity".equalsIgnoreCase(firstElement
							.getName())) {
						ircut.Sensitivity = firstElement.getText();
					} else if ("SwitchTime".equalsIgnoreCase(firstElement
							.getName())) {
						ircut.SwitchTime = firstElement.getText();
					} else if ("IrCutReverse".equalsIgnoreCase(firstElement
							.getName())) {
						ircut.IrCutReverse = firstElement.getText();
					} else if ("ColorLastTime".equalsIgnoreCase(firstElement
							.getName())) {
						ircut.ColorLastTime = firstElement.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return ircut;
	}

	/**
	 * Reads the four AudioStream values as raw text. The volume values are not range checked or
	 * converted here.
	 */
	public static AUDIO parseAudio(String data) {
		SAXReader reader = newSaxReader();

		AUDIO audio = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"AudioStream".equalsIgnoreCase(rootElement.getName())) {
				audio = null;
			} else {
				audio = new AUDIO();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element firstElement = (Element) iter.next();
					if ("AudioInMethod".equalsIgnoreCase(firstElement.getName())) {
						audio.AudioInMethod = firstElement.getText();
					} else if ("AudioInCodec".equalsIgnoreCase(firstElement
							.getName())) {
						audio.AudioInCodec = firstElement.getText();
					} else if ("AudioInVolume".equalsIgnoreCase(firstElement
							.getName())) {
						audio.AudioInVolume = firstElement.getText();
					} else if ("AudioOutVolume".equalsIgnoreCase(firstElement
							.getName())) {
						audio.AudioOutVolume = firstElement.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return audio;
	}

	/**
	 * Enable becomes "true" when its text is true in any casing. Any other text leaves Enable at
	 * ALARM_AUDIO's default rather than setting it to false.
	 */
	public static ALARM_AUDIO parseAlarmAudio(String data) {
		SAXReader reader = newSaxReader();

		ALARM_AUDIO alarmAudio = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"AudioAlarm".equalsIgnoreCase(rootElement.getName())) {
				alarmAudio = null;
			} else {
				alarmAudio = new ALARM_AUDIO();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element firstElement = (Element) iter.next();
					if ("Enable".equalsIgnoreCase(firstElement.getName())) {
						if ("TRUE".equalsIgnoreCase(firstElement.getText())
								|| "true".equalsIgnoreCase(firstElement.getText())) {
							alarmAudio.Enable = "true";
						}
					} else if ("Type".equalsIgnoreCase(firstElement.getName())) {
						alarmAudio.Type = firstElement.getText();
					} else if ("Delay".equalsIgnoreCase(firstElement.getName())) {
						alarmAudio.Delay = firstElement.getText();
					} else if ("Volume".equalsIgnoreCase(firstElement.getName())) {
						alarmAudio.Volume = firstElement.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return alarmAudio;
	}

	/**
	 * The boolean flags start at MOVE's defaults and are only ever set to true here, never
	 * cleared. The result reflects which flags the document turns on.
	 */
	public static MOVE parseMove(String data) {
		SAXReader reader = newSaxReader();
		MOVE move = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"Motion".equalsIgnoreCase(rootElement.getName())) {
				move = null;
			} else {
				move = new MOVE();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					if ("Enable".equalsIgnoreCase(element.getName())) {
						if ("true".equalsIgnoreCase(element.getText())) {
							move.enable = true;
						}
					} else if ("Senstive".equalsIgnoreCase(element.getName())) {
						move.senstive = element.getText();
					} else if ("Trigger".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element e_trigger = (Element) iter1.next();
							if ("Mail".equalsIgnoreCase(e_trigger.getName())) {
								// The Mail, Ftp, Snapshot and Record triggers read only their
								// first child element, whatever its name. A trigger with no child
								// makes next() throw; the outer catch then returns the MOVE with
								// the fields read up to that point.
								if ("true".equalsIgnoreCase(e_trigger.elementIterator().next().getText())) {
									move.mail = true;
								}
							} else if ("Ftp".equalsIgnoreCase(e_trigger.getName())) {
								if ("true".equalsIgnoreCase(e_trigger.elementIterator().next().getText())) {
									move.ftp = true;
								}
							} else if ("Snapshot".equalsIgnoreCase(e_trigger.getName())) {
								if ("true".equalsIgnoreCase(e_trigger.elementIterator().next().getText())) {
									move.snapshot = true;
								}
							} else if ("Record".equalsIgnoreCase(e_trigger.getName())) {
								if ("true".equalsIgnoreCase(e_trigger.elementIterator().next().getText())) {
									move.record = true;
								}
							} else if ("Push".equalsIgnoreCase(e_trigger.getName())) {
								// Push, unlike the other triggers, searches its children for
								// Enable. Only true or false in any casing changes push; other
								// text leaves it unchanged.
								for (Iterator p = e_trigger.elementIterator(); p.hasNext();) {
									Element elementp = (Element) p.next();
									if ("Enable".equalsIgnoreCase(elementp.getName())) {
										if ("true".equalsIgnoreCase(elementp.getText().toString())) {
											move.push = "true";
										} else if ("false".equalsIgnoreCase(elementp.getText().toString())) {
											move.push = "false";
										}
									}
								}
							}
						}
					} else if ("Schedule".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element e_schedule = (Element) iter1.next();
							if ("AllDay".equalsIgnoreCase(e_schedule.getName())) {
								if ("true".equalsIgnoreCase(e_schedule.getText())) {
									move.allday = true;
								}
							} else if ("TimeBlockList".equalsIgnoreCase(e_schedule.getName())) {
								Iterator iter2 = e_schedule.elementIterator();
								while (iter2.hasNext()) {
									Element e_timeblock = (Element) iter2.next();
									// The seven blocks are kept as raw text, one field for each
									// index from 0 to 6. Blocks with any other name are ignored.
									if ("TimeBlock_0".equalsIgnoreCase(e_timeblock.getName())) {
										move.timeBlock_0 = e_timeblock.getText();
									} else if ("TimeBlock_1".equalsIgnoreCase(e_timeblock.getName())) {
										move.timeBlock_1 = e_timeblock.getText();
									} else if ("TimeBlock_2".equalsIgnoreCase(e_timeblock.getName())) {
										move.timeBlock_2 = e_timeblock.getText();
									} else if ("TimeBlock_3".equalsIgnoreCase(e_timeblock.getName())) {
										move.timeBlock_3 = e_timeblock.getText();
									} else if ("TimeBlock_4".equalsIgnoreCase(e_timeblock.getName())) {
										move.timeBlock_4 = e_timeblock.getText();
									} else if ("TimeBlock_5".equalsIgnoreCase(e_timeblock.getName())) {
										move.timeBlock_5 = e_timeblock.getText();
									} else if ("TimeBlock_6".equalsIgnoreCase(e_timeblock.getName())) {
										move.timeBlock_6 = e_timeblock.getText();
									}
								}
							}
						}
					} else if ("MotionRegionList".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						// A fresh list replaces regionList every time MotionRegionList appears. A
						// second list element therefore discards the regions of the first.
						move.regionList = new ArrayList<MOVE.Region>();
						while (iter1.hasNext()) {
							Element element_ = (Element) iter1.next();
							if ("Region".equalsIgnoreCase(element_.getName())) {
								Iterator iter2 = element_.elementIterator();
								MOVE.Region region = new MOVE.Region();
								while (iter2.hasNext()) {
									Element e_region = (Element) iter2.next();
									if ("ID".equalsIgnoreCase(e_region.getName())) {
										// isRegion turns true as soon as any Region has an ID
										// child, even when its coordinates are missing.
										move.isRegion = true;
										region.ID = e_region.getText();
									} else if ("TopLeftX".equalsIgnoreCase(e_region.getName())) {
										region.TopLeftX = e_region.getText();
									} else if ("TopLeftY".equalsIgnoreCase(e_region.getName())) {
										region.TopLeftY = e_region.getText();
									} else if ("BottomRightX".equalsIgnoreCase(e_region.getName())) {
										region.BottomRightX = e_region.getText();
									} else if ("BottomRightY".equalsIgnoreCase(e_region.getName())) {
										region.BottomRightY = e_region.getText();
									}
								}
								move.regionList.add(region);
							}
						}

					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
            // A second log line with the tag xml_ records the exception text in addition to the
            // report.
            LogUtil.logWarning("xml_", "error:" + e);
		}
		return move;
	}

	/**
	 * Copies the twelve RegionX_0 to RegionX_11 values from a MotionRegionListV2 root as raw text.
	 * Region names outside that set are ignored.
	 */
	public static MOVE_REGIONSV2 parseMotionRegionsV2(String data) {
		SAXReader reader = newSaxReader();
		MOVE_REGIONSV2 regions = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);

			Element rootElement = document.getRootElement();
			if (!"MotionRegionListV2".equalsIgnoreCase(rootElement.getName())) {
				regions = null;
			} else {
				regions = new MOVE_REGIONSV2();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					if ("RegionX_0".equalsIgnoreCase(element.getName())) {
						regions.RegionX_0 = element.getText();
					} else if ("RegionX_1".equalsIgnoreCase(element.getName())) {
						regions.RegionX_1 = element.getText();
					} else if ("RegionX_2".equalsIgnoreCase(element.getName())) {
						regions.RegionX_2 = element.getText();
					} else if ("RegionX_3".equalsIgnoreCase(element.getName())) {
						regions.RegionX_3 = element.getText();
					} else if ("RegionX_4".equalsIgnoreCase(element.getName())) {
						regions.RegionX_4 = element.getText();
					} else if ("RegionX_5".equalsIgnoreCase(element.getName())) {
						regions.RegionX_5 = element.getText();
					} else if ("RegionX_6".equalsIgnoreCase(element.getName())) {
						regions.RegionX_6 = element.getText();
					} else if ("RegionX_7".equalsIgnoreCase(element.getName())) {
						regions.RegionX_7 = element.getText();
					} else if ("RegionX_8".equalsIgnoreCase(element.getName())) {
						regions.RegionX_8 = element.getText();
					} else if ("RegionX_9".equalsIgnoreCase(element.getName())) {
						regions.RegionX_9 = element.getText();
					} else if ("RegionX_10".equalsIgnoreCase(element.getName())) {
						regions.RegionX_10 = element.getText();
					} else if ("RegionX_11".equalsIgnoreCase(element.getName())) {
						regions.RegionX_11 = element.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return regions;
	}

	/**
	 * Reads an EMail root into an EMAIL object. Booleans are derived from text, receivers are
	 * picked by ID, and the interval is parsed as an int. Each numeric parse has its own catch, so
	 * one bad number does not stop the rest of the document.
	 */
	public static EMAIL parseEmail(String data) {
		SAXReader reader = newSaxReader();

		EMAIL email = null;
		try {

			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"EMail".equalsIgnoreCase(rootElement.getName())) {
				email = null;
			} else {
				email = new EMAIL();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element element = (Element) iter.next();
					if ("Enable".equalsIgnoreCase(element.getName())) {
						// Only false in any casing disables the setting; any other text, such as 1
						// or yes, enables it.
						if ("false".equalsIgnoreCase(element.getText())) {
							email.enable = false;
						} else {
							email.enable = true;
						}
					} else if ("SMTPTLSConfig".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("SMTPTLS".equalsIgnoreCase(element1.getName())) {
								// Maps the device value to a label: off gives NONE, on gives SSL,
								// and TLS and STARTTLS keep their names. Any other text leaves
								// smtpTLS unchanged.
								if ("off".equalsIgnoreCase(element1.getText())) {
									email.smtpTLS = "NONE";
								} else if ("on".equalsIgnoreCase(element1.getText())) {
									email.smtpTLS = "SSL";
								} else if ("TLS".equalsIgnoreCase(element1.getText())) {
									email.smtpTLS = "TLS";
								} else if ("STARTTLS".equalsIgnoreCase(element1.getText())) {
									email.smtpTLS = "STARTTLS";
								}
							}
						}
					} else if ("SMTPPort".equalsIgnoreCase(element.getName())) {
						email.smtpPort = element.getText();
					} else if ("SMTPServer".equalsIgnoreCase(element.getName())) {
						email.smtpServer = element.getText();
					} else if ("SenderEmailAddress".equalsIgnoreCase(element.getName())) {
						email.senderAdd = element.getText();
					} else if ("SenderEmailPassword".equalsIgnoreCase(element.getName())) {
						email.senderPwd = element.getText();
					} else if ("Topic".equalsIgnoreCase(element.getName())) {
						email.topic = element.getText();
					} else if ("Message".equalsIgnoreCase(element.getName())) {
						email.message = element.getText();
					} else if ("AttachedSnapshot".equalsIgnoreCase(element.getName())) {
						if ("false".equalsIgnoreCase(element.getText())) {
							email.img = false;
						} else {
							email.img = true;
						}
					} else if ("ReceiverList".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							// The id is reset for each child of ReceiverList, so one Receiver's ID
							// never carries over to the next.
							int id = 0;
							if ("Receiver".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_receiver = (Element) iter2.next();
									if ("ID".equalsIgnoreCase(e_receiver.getName())) {
										try {
											id = Integer.parseInt(e_receiver.getText());
										} catch (Exception e1) {
											// A non-numeric ID is reported and id stays 0, so the
											// receiver's address is then dropped.
											LogUtil.reportException(e1);
										}
									} else if ("EmailAddress".equalsIgnoreCase(e_receiver.getName())) {
										// ID must come before EmailAddress inside a Receiver. With
										// ID 2 followed by an address, the address goes to
										// receiver2. If the address comes first, or the ID is
										// outside 1 to 3, the address is dropped.
										if (id == 1) {
											email.receiver1 = e_receiver.getText();
										} else if (id == 2) {
											email.receiver2 = e_receiver.getText();
										} else if (id == 3) {
											email.receiver3 = e_receiver.getText();
										}

									}
								}
							}
						}
					} else if ("RefreshIntervals".equalsIgnoreCase(element.getName())) {
						try {
							email.interval = Integer.parseInt(element.getText());
						} catch (Exception e1) {
							// A non-numeric interval is reported, interval keeps its previous
							// value, and the walk goes on to the next element.
							LogUtil.reportException(e1);
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return email;
	}

	/**
	 * Handles four trigger groups, each with BeepAlert, Mail and NotifyAMS children. The text of
	 * the Enable inside each child goes to a field named from the group and the child, and
	 * NotifyAMS maps to the fields ending in Notify. Group names are matched exactly as written,
	 * including TriggerIilegalAccess.
	 */
	public static EXCEPTION parseException(String data) {
		SAXReader reader = newSaxReader();

		EXCEPTION exception = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"exception".equalsIgnoreCase(rootElement.getName())) {
				exception = null;
			} else {
				exception = new EXCEPTION();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element element = (Element) iter.next();
					if ("TriggerHddError".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("BeepAlert".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.HddError_BeepAlert = e_bap.getText();
									}
								}
							} else if ("Mail".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.HddError_Mail = e_bap.getText();
									}
								}
							} else if ("NotifyAMS"
									.equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.HddError_Notify = e_bap
												.getText();
									}
								}
							}
						}
					} else if ("TriggerIilegalAccess"
							.equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("BeepAlert".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.IilegalAccess_BeepAlert = e_bap
												.getText();
									}
								}
							} else if ("Mail".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.IilegalAccess_Mail = e_bap
												.getText();
									}
								}
							} else if ("NotifyAMS"
									.equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.IilegalAccess_Notify = e_bap
												.getText();
									}
								}
							}
						}
					} else if ("TriggerBrokenline"
							.equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("BeepAlert".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.Brokenline_BeepAlert = e_bap
												.getText();
									}
								}
							} else if ("Mail".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.Brokenline_Mail = e_bap
												.getText();
									}
								}
							} else if ("NotifyAMS"
									.equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.Brokenline_Notify = e_bap
												.getText();
									}
								}
							}
						}
					} else if ("TriggerHddFull"
							.equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element element1 = (Element) iter1.next();
							if ("BeepAlert".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.HddFull_BeepAlert = e_bap
												.getText();
									}
								}
							} else if ("Mail".equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.HddFull_Mail = e_bap.getText();
									}
								}
							} else if ("NotifyAMS"
									.equalsIgnoreCase(element1.getName())) {
								Iterator iter2 = element1.elementIterator();
								while (iter2.hasNext()) {
									Element e_bap = (Element) iter2.next();
									if ("Enable".equalsIgnoreCase(e_bap.getName())) {
										exception.HddFull_Notify = e_bap
												.getText();
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return exception;
	}

	/**
	 * Enable sets enable only when its text is true in any casing. IPAddress goes to server,
	 * TransferContentTypeMask to contentMask, FTPMode to mode and StorageDirectory to file, all as
	 * raw text.
	 */
	public static FTP parseFtp(String data) {
		SAXReader reader = newSaxReader();

		FTP ftp = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"FTP".equalsIgnoreCase(rootElement.getName())) {
				ftp = null;
			} else {
				ftp = new FTP();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					if ("Enable".equalsIgnoreCase(element.getName())) {
						if ("true".equalsIgnoreCase(element.getText())) {
							ftp.enable = true;
						}
					} else if ("UserName".equalsIgnoreCase(element.getName())) {
						ftp.userName = element.getText();
					} else if ("IPAddress".equalsIgnoreCase(element.getName())) {
						ftp.server = element.getText();
					} else if ("Port".equalsIgnoreCase(element.getName())) {
						ftp.port = element.getText();
					} else if ("TransferContentTypeMask".equalsIgnoreCase(element.getName())) {
						ftp.contentMask = element.getText();
					} else if ("FTPMode".equalsIgnoreCase(element.getName())) {
						ftp.mode = element.getText();
					} else if ("StorageDirectory".equalsIgnoreCase(element.getName())) {
						ftp.file = element.getText();
					} else if ("Status".equalsIgnoreCase(element.getName())) {
						ftp.status = element.getText();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return ftp;
	}

	/**
	 * Folds the nested DHCP and DNS groups into prefixed fields of one IPADDRESS.
	 * parseInterfaceList fills the same fields from a structure nested one level deeper.
	 */
	public static IPADDRESS parseIpAddress(String data) {
		SAXReader reader = newSaxReader();

		IPADDRESS ipaddr = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);

			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"IPAddress".equalsIgnoreCase(rootElement.getName())) {
				ipaddr = null;
			} else {
				ipaddr = new IPADDRESS();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					if ("ipVersion".equalsIgnoreCase(element.getName())) {
						ipaddr.ipVersion = element.getText();
					} else if ("ipAddress".equalsIgnoreCase(element.getName())) {
						ipaddr.ipAddress = element.getText();
					} else if ("SubnetMask".equalsIgnoreCase(element.getName())) {
						ipaddr.SubnetMask = element.getText();
					} else if ("Gateway".equalsIgnoreCase(element.getName())) {
						ipaddr.Gateway = element.getText();
					} else if ("MacAddress".equalsIgnoreCase(element.getName())) {
						ipaddr.MacAddress = element.getText();
					} else if ("IPAdaptive".equalsIgnoreCase(element.getName())) {
						ipaddr.IPAdaptive = element.getText();
					} else if ("DHCP".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element ee_ = (Element) iter1.next();
							if ("Enable".equalsIgnoreCase(ee_.getName())) {
								ipaddr.DHCP_Enable = ee_.getText();
							} else if ("Status".equalsIgnoreCase(ee_.getName())) {
								ipaddr.DHCP_Status = ee_.getText();
							}
						}
					} else if ("DNS".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element ee_ = (Element) iter1.next();
							if ("Enable".equalsIgnoreCase(ee_.getName())) {
								ipaddr.DNS_Enable = ee_.getText();
							} else if ("PrimaryDNS".equalsIgnoreCase(ee_.getName())) {
								ipaddr.DNS_PrimaryDNS = ee_.getText();
							} else if ("SecondaryDNS".equalsIgnoreCase(ee_.getName())) {
								ipaddr.DNS_SecondaryDNS = ee_.getText();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return ipaddr;
	}

	/**
	 * Returns one IPADDRESS for each Interface child of an InterfaceList root. ID and
	 * NetworkCardMode are read at the Interface level, and the address fields come from the nested
	 * IPAddress element. Another root or an early failure gives an empty list, and a later failure
	 * keeps the interfaces already added.
	 */
	public static List<IPADDRESS> parseInterfaceList(String data) {
		List<IPADDRESS> list = new ArrayList<IPADDRESS>();

		SAXReader reader = newSaxReader();
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if ("InterfaceList".equalsIgnoreCase(rootElement.getName())) {
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element line = (Element) iter.next();
					if ("Interface".equalsIgnoreCase(line.getName())) {
						Iterator iter1 = line.elementIterator();
						IPADDRESS ipaddr = new IPADDRESS();
						while (iter1.hasNext()) {
							Element element = (Element) iter1.next();
							if ("ID".equalsIgnoreCase(element.getName())) {
								ipaddr.ID = element.getText();
							} else if ("NetworkCardMode".equalsIgnoreCase(element.getName())) {
								ipaddr.NetworkCardMode = element.getText();
							} else if ("IPAddress".equalsIgnoreCase(element.getName())) {
								Iterator iter2 = element.elementIterator();
								while (iter2.hasNext()) {
									Element ee_ = (Element) iter2.next();
									if ("ipVersion".equalsIgnoreCase(ee_.getName())) {
										ipaddr.ipVersion = ee_.getText();
									} else if ("ipAddress".equalsIgnoreCase(ee_.getName())) {
										ipaddr.ipAddress = ee_.getText();
									} else if ("SubnetMask".equalsIgnoreCase(ee_.getName())) {
										ipaddr.SubnetMask = ee_.getText();
									} else if ("Gateway".equalsIgnoreCase(ee_.getName())) {
										ipaddr.Gateway = ee_.getText();
									} else if ("MacAddress".equalsIgnoreCase(ee_.getName())) {
										ipaddr.MacAddress = ee_.getText();
									} else if ("IPAdaptive".equalsIgnoreCase(ee_.getName())) {
										ipaddr.IPAdaptive = ee_.getText();
									} else if ("DHCP".equalsIgnoreCase(ee_.getName())) {
										Iterator iter3 = ee_.elementIterator();
										while (iter3.hasNext()) {
											Element eee_ = (Element) iter3.next();
											if ("Enable".equalsIgnoreCase(eee_.getName())) {
												ipaddr.DHCP_Enable = eee_.getText();
											} else if ("Status".equalsIgnoreCase(eee_.getName())) {
												ipaddr.DHCP_Status = eee_.getText();
											}
										}
									} else if ("DNS".equalsIgnoreCase(ee_.getName())) {
										Iterator iter3 = ee_.elementIterator();
										while (iter3.hasNext()) {
											Element eee_ = (Element) iter3.next();
											if ("Enable".equalsIgnoreCase(eee_.getName())) {
												ipaddr.DNS_Enable = eee_.getText();
											} else if ("PrimaryDNS".equalsIgnoreCase(eee_.getName())) {
												ipaddr.DNS_PrimaryDNS = eee_.getText();
											} else if ("SecondaryDNS".equalsIgnoreCase(eee_.getName())) {
												ipaddr.DNS_SecondaryDNS = eee_.getText();
											}
										}
									}
								}
							}
						}
						list.add(ipaddr);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return list;
	}

	/**
	 * Reads the Enable and TimeInterval values of the FTP and SD capture groups into four prefixed
	 * fields. Intervals stay text, with no unit or range applied here.
	 */
	public static CAPTURE parseTimedCapture(String data) {
		SAXReader reader = newSaxReader();
		CAPTURE capture = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();

			if (!"TimedCaptureConfig".equalsIgnoreCase(rootElement.getName())) {
				capture = null;
			} else {
				capture = new CAPTURE();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element firstElement = (Element) iter.next();
					if ("TimedCaptureFTP".equalsIgnoreCase(firstElement.getName())) {
						for (Iterator iter1 = firstElement.elementIterator(); iter1.hasNext();) {
							Element e_ = (Element) iter1.next();
							if ("Enable".equalsIgnoreCase(e_.getName())) {
								capture.TimedCaptureFTP_Enable = e_.getText();
							} else if ("TimeInterval".equalsIgnoreCase(e_.getName())) {
								capture.TimedCaptureFTP_TimeInterval = e_.getText();
							}
						}
					} else if ("TimedCaptureSD".equalsIgnoreCase(firstElement.getName())) {
						for (Iterator iter1 = firstElement.elementIterator(); iter1.hasNext();) {
							Element e_ = (Element) iter1.next();
							if ("Enable".equalsIgnoreCase(e_.getName())) {
								capture.TimedCaptureSD_Enable = e_.getText();
							} else if ("TimeInterval".equalsIgnoreCase(e_.getName())) {
								capture.TimedCaptureSD_TimeInterval = e_.getText();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return capture;
	}

	/**
	 * Reads StreamType, AllDay and the seven TimeBlock values inside Schedule, all as raw text.
	 * Blocks outside TimeBlockList, or with other names, are ignored.
	 */
	public static RECORD_SCHEDULE parseRecordSchedule(String data) {
		SAXReader reader = newSaxReader();
		RECORD_SCHEDULE schedule = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();
			if (!"RecordSchedule".equalsIgnoreCase(rootElement.getName())) {
				schedule = null;
			} else {
				schedule = new RECORD_SCHEDULE();
				for (Iterator iter = rootElement.elementIterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					if ("StreamType".equalsIgnoreCase(element.getName())) {
						schedule.StreamType = element.getText();
					} else if ("Schedule".equalsIgnoreCase(element.getName())) {
						Iterator iter1 = element.elementIterator();
						while (iter1.hasNext()) {
							Element ee = (Element) iter1.next();
							if ("AllDay".equalsIgnoreCase(ee.getName())) {
								schedule.AllDay = ee.getText();
							} else if ("TimeBlockList"
									.equalsIgnoreCase(ee.getName())) {
								Iterator iter2 = ee.elementIterator();
								while (iter2.hasNext()) {
									Element block = (Element) iter2.next();
									if ("TimeBlock_0".equalsIgnoreCase(block
											.getName())) {
										schedule.TimeBlock_0 = block.getText();
									} else if ("TimeBlock_1"
											.equalsIgnoreCase(block.getName())) {
										schedule.TimeBlock_1 = block.getText();
									} else if ("TimeBlock_2"
											.equalsIgnoreCase(block.getName())) {
										schedule.TimeBlock_2 = block.getText();
									} else if ("TimeBlock_3"
											.equalsIgnoreCase(block.getName())) {
										schedule.TimeBlock_3 = block.getText();
									} else if ("TimeBlock_4"
											.equalsIgnoreCase(block.getName())) {
										schedule.TimeBlock_4 = block.getText();
									} else if ("TimeBlock_5"
											.equalsIgnoreCase(block.getName())) {
										schedule.TimeBlock_5 = block.getText();
									} else if ("TimeBlock_6"
											.equalsIgnoreCase(block.getName())) {
										schedule.TimeBlock_6 = block.getText();
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return schedule;
	}

	/**
	 * A child named DisplayName fills displayName. Every other child of the OSD root is read as a
	 * DisplayTime, and each one replaces the previous displayTime, so the last one wins.
	 */
	public static OSD parseOsd(String data) {
		SAXReader reader = newSaxReader();
		OSD osd = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();
			if (!"OSD".equalsIgnoreCase(rootElement.getName())) {
				osd = null;
			} else {
				osd = new OSD();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element element = (Element) iter.next();
					if ("DisplayName".equalsIgnoreCase(element.getName())) {
						OSD.DisplayName name = new OSD.DisplayName();
						for (Iterator iter1 = element.elementIterator(); iter1
								.hasNext();) {
							Element e_ = (Element) iter1.next();
							if ("Enable".equalsIgnoreCase(e_.getName())) {
								name.enable = e_.getText();
							} else if ("PosX".equalsIgnoreCase(e_.getName())) {
								// Integer.parseInt throws on text that is not a number. The outer
								// catch then returns the OSD without the entry being built,
								// because displayName or displayTime is assigned only after its
								// loop.
								name.posX = Integer.parseInt(e_.getText());
							} else if ("PosY".equalsIgnoreCase(e_.getName())) {
								name.posY = Integer.parseInt(e_.getText());
							} else if ("Name".equalsIgnoreCase(e_.getName())) {
								name.name = e_.getText();
							}
						}
						osd.displayName = name;
					} else {
						OSD.DisplayTime time = new OSD.DisplayTime();
						for (Iterator iter1 = element.elementIterator(); iter1
								.hasNext();) {
							Element e_ = (Element) iter1.next();
							if ("Enable".equalsIgnoreCase(e_.getName())) {
								time.enable = e_.getText();
							} else if ("PosX".equalsIgnoreCase(e_.getName())) {
								time.posX = Integer.parseInt(e_.getText());
							} else if ("PosY".equalsIgnoreCase(e_.getName())) {
								time.posY = Integer.parseInt(e_.getText());
							}
						}
						osd.displayTime = time;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		return osd;
	}

	/**
	 * Reads channel capabilities and the fast_playback flag from a Device root. Flags are only
	 * ever set to true, so across several channels the result is true if any channel enables the
	 * feature. For example, ColorNight TRUE on the first channel and FALSE on the second leaves
	 * ColorNight true.
	 */
	public static CAP_ALARM parseCapAlarm(String data) {
		SAXReader reader = newSaxReader();
		CAP_ALARM cap = null;
		try {
			InputStream in = HttpResponseParser.toInputStream(data);
			Document document = reader.read(in);
			Element rootElement = document.getRootElement();
			if (!"Device".equalsIgnoreCase(rootElement.getName())) {
				cap = null;
			} else {
				cap = new CAP_ALARM();
				for (Iterator iter = rootElement.elementIterator(); iter
						.hasNext();) {
					Element functionList = (Element) iter.next();
					if ("FunctionListAboutChannel".equalsIgnoreCase(functionList.getName())) {
						// Only the first child of FunctionListAboutChannel is examined, and it
						// must be ChannelList. When that element has no child, next() throws and
						// the outer catch returns the CAP_ALARM as filled so far.
						Element list = (Element) functionList.elementIterator().next();
						if ("ChannelList".equalsIgnoreCase(list.getName())) {
							Iterator iter1 = list.elementIterator();
							while (iter1.hasNext()) {
								Element element = (Element) iter1.next();
								if ("Channel".equalsIgnoreCase(element.getName())) {
									Iterator iter2 = element.attributes()
											.iterator();
									while (iter2.hasNext()) {
										Attribute att = (Attribute) iter2.next();
										// ChannelID takes the value of every attribute in turn,
										// whatever the attribute is named, so the last attribute
										// of the last Channel decides the final value.
										cap.ChannelID = att.getValue();
									}

									Iterator iter3 = element.elementIterator();
									while (iter3.hasNext()) {
										Element e_ = (Element) iter3.next();
										if ("ColorNight".equalsIgnoreCase(e_.getName())) {
											if ("TRUE".equalsIgnoreCase(e_
													.getText())) {
												cap.ColorNight = true;
											}
										} else if ("IntelligentNight"
												.equalsIgnoreCase(e_.getName())) {
											if ("TRUE".equalsIgnoreCase(e_
													.getText())) {
												cap.IntelligentNight = true;
											}
										} else if ("LightFilling"
												.equalsIgnoreCase(e_.getName())) {
											if ("TRUE".equalsIgnoreCase(e_
													.getText())) {
												cap.LightFilling = true;
											}
										} else if ("MotionSenstive"
												.equalsIgnoreCase(e_.getName())) {
											// Each sensitivity level found with the text true in
											// any casing sets its own flag. Levels that are
											// missing or false keep CAP_ALARM's defaults.
											Iterator iter4 = e_.elementIterator();
											while (iter4.hasNext()) {
												Element ee_ = (Element) iter4.next();
												if ("Highest".equalsIgnoreCase(ee_.getName())) {
													if ("true".equalsIgnoreCase(ee_.getText())) {
														cap.Highest = true;
													}
												} else if ("High".equalsIgnoreCase(ee_.getName())) {
													if ("true".equalsIgnoreCase(ee_.getText())) {
														cap.High = true;
													}
												} else if ("Middle".equalsIgnoreCase(ee_.getName())) {
													if ("true".equalsIgnoreCase(ee_.getText())) {
														cap.Middle = true;
													}
												} else if ("Low".equalsIgnoreCase(ee_.getName())) {
													if ("true".equalsIgnoreCase(ee_.getText())) {
														cap.Low = true;
													}
												} else if ("Lowest".equalsIgnoreCase(ee_.getName())) {
													if ("true".equalsIgnoreCase(ee_.getText())) {
														cap.Lowest = true;
													}
												}
											}
										}
									}

								}
							}
						}
					} else if ("FunctionListSdCard".equalsIgnoreCase(functionList.getName())) {
						// Only the first child of FunctionListSdCard is checked, and it sets
						// fastPlayback only when it is fast_playback with the text true in any
						// casing.
						Element element =  (Element) functionList.elementIterator().next();
						if ("fast_playback".equalsIgnoreCase(element.getName())) {
							if ("true".equalsIgnoreCase(element.getText())) {
								cap.fastPlayback = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}

		return cap;
	}
}
