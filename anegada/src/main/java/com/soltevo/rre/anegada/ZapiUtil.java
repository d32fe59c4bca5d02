/*
 * Wraps calls made through a Filer: most helpers build a request NaElem, send it with
 * filer.invoke, and copy named child fields from the reply into small holders with final fields,
 * or into a CfStatus. The helpers keep no shared state, and any ZapiException from invoke passes
 * straight to the caller. getRootVolumeInfo makes two calls in order, using the root volume name
 * returned by the first as the filter for the second.
 */
package com.soltevo.rre.anegada;

import com.soltevo.rre.zapisdk.NaElem;
import com.soltevo.rre.zapisdk.ZapiException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ZapiUtil {
	private static Logger logger = Logger.getLogger(ZapiUtil.class);

	/**
	 * Holds the name, type and containing aggregate as read from a volume-list-info reply.
	 */
	static class VolumeInfo {
		private final String name;
		private final String type;
		private final String aggr;

		public VolumeInfo(String name, String type, String aggr) {
			this.name = name;
			this.type = type;
			this.aggr = aggr;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getContainingAggregate() {
			return aggr;
		}

	}
	
	/**
	 * The mirror status is kept as the raw reply text, not parsed.
	 */
	static class AggrInfo {
		private final String mirrorStatus;
		private final String name;
	
		public AggrInfo(String name, String mirrorStatus) {
			this.name = name;
			this.mirrorStatus = mirrorStatus;
		}

		public String getMirrorStatus() {
			return mirrorStatus;
		}

		public String getName() {
			return name;
		}
	}
	
	static class SystemInfo {
		private final String systemName;
		private final String partnerSystemName;

		public SystemInfo(String name, String partnerName) {
			this.systemName = name;
			this.partnerSystemName = partnerName;
		}
	
		public String getSystemName() {
			return systemName;
		}
	
		public String getPartnerSystemName() {
			return partnerSystemName;
		}
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any case, so null content or any other
	 * text gives false.
	 */
	static boolean getBoolean(NaElem elem, String field) {
		return Boolean.parseBoolean(elem.getChildContent(field));
	}

	static CfStatus getCfStatus(Filer filer) throws ZapiException {
		NaElem xo = filer.invoke(new NaElem("cf-status"));
		return new CfStatus(xo);
	}
	
	/**
	 * The reply is ignored, so success is signalled only by no exception being thrown.
	 */
	static void cfForceTakeoverDisaster(Filer filer) throws ZapiException {
		NaElem xi = new NaElem("cf-force-takeover");
		xi.addNewChild("disaster", "true");
		filer.invoke(xi);
	}
	
	static SystemInfo getSystemInfo(Filer filer) throws ZapiException {
		NaElem xo = filer.invoke(new NaElem("system-get-info"));
		NaElem sysInfo = xo.getChild("system-info");
		String systemName = sysInfo.getChildContent("system-name");
		String partnerName = sysInfo.getChildContent("partner-system-name");
		return new SystemInfo(systemName, partnerName);
	}

	/**
	 * Builds one AggrInfo per child of the aggregates element, in reply order; an empty element
	 * gives an empty list.
	 */
	static List<AggrInfo> getAggrInfos(Filer filer) throws ZapiException {
		NaElem xo = filer.invoke(new NaElem("aggr-list-info"));
		NaElem aggregates = xo.getChild("aggregates");
		
		List<NaElem> infos = aggregates.getChildren();

		List<AggrInfo> aggrInfos = new ArrayList<>(infos.size());
		for (NaElem info : infos) {
			String name = info.getChildContent("name");
			String mirrorStatus = info.getChildContent("mirror-status");
			aggrInfos.add(new AggrInfo(name, mirrorStatus));
		}
		return aggrInfos;
	}

	/**
	 * The first call yields only the root volume's name; the second lists info filtered to that
	 * name so the type and aggregate can be read.
	 */
	static VolumeInfo getRootVolumeInfo(Filer filer) throws ZapiException {
		NaElem xo = filer.invoke(new NaElem("volume-get-root-name"));
		String rootVol = xo.getChildContent("volume");
		NaElem xi = new NaElem("volume-list-info");
		xi.addNewChild("volume", rootVol);
		xo = filer.invoke(xi);
		NaElem volList = xo.getChild("volumes");
		NaElem volInfo = volList.getChild("volume-info");
		String name = volInfo.getChildContent("name");
		String type = volInfo.getChildContent("type");
		String aggr = volInfo.getChildContent("containing-aggregate");
		return new VolumeInfo(name, type, aggr);
	}
}
