/*
 * Holds one active disguise: the player's UUID plus paired real and fake values for name, skin and
 * rank. Building one registers it in the shared list returned by DisguiseCMD.getDisguises(). If an
 * entry already matches the given real name, that entry's fake fields are overwritten and the new
 * object is not added. getRealName is the lookup that the disguise commands use, and it matches
 * either name ignoring case.
 */
package me.quartz.hestia.commands.core.disguise;

import java.util.UUID;

@com.allatori.annotations.DoNotRename
@com.allatori.annotations.ControlFlowObfuscation("disable")
@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
public class Disguise {

	private UUID uuid;
	/**
	 * Each real/fake pair is what a revert restores and what a disguise applies. UnDisguiseCMD
	 * passes the real values back into changePlayer.
	 */
	private String realname, fakename;
	private String realskin, fakeskin;
	private String realrank, fakerank;

	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public Disguise(UUID uuid, String realname, String fakename, String realskin, String fakeskin, String realrank,
			String fakerank) {
		this.uuid = uuid;
		this.realname = realname;
		this.fakename = fakename;
		this.realskin = realskin;
		this.fakeskin = fakeskin;
		this.realrank = realrank;
		this.fakerank = fakerank;
		
		// The lookup matches an entry's real or fake name. A new real name equal to an existing
		// entry's fake name therefore updates that entry instead of adding a second one.
		Disguise disguise = getRealName(realname);
		
		if(disguise != null) {
			// Only the fake fields change. The existing entry keeps its UUID, real name, real skin
			// and real rank, so a later revert still restores the first recorded real values.
			disguise.setFakename(fakename);
			disguise.setFakerank(fakerank);
			disguise.setFakeskin(fakeskin);
		}else {
			// Registration happens inside the constructor, so the object is in the shared list as
			// soon as `new` returns.
			DisguiseCMD.getDisguises().add(this);
		}
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public UUID getUuid() {
		return uuid;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public String getRealname() {
		return realname;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public void setRealname(String realname) {
		this.realname = realname;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public String getFakename() {
		return fakename;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public void setFakename(String fakename) {
		this.fakename = fakename;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public String getRealskin() {
		return realskin;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public void setRealskin(String realskin) {
		this.realskin = realskin;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public String getFakeskin() {
		return fakeskin;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public void setFakeskin(String fakeskin) {
		this.fakeskin = fakeskin;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public String getRealrank() {
		return realrank;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public void setRealrank(String realrank) {
		this.realrank = realrank;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public String getFakerank() {
		return fakerank;
	}

	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public void setFakerank(String fakerank) {
		this.fakerank = fakerank;
	}
	
	/**
	 * Does a linear scan in list order and returns the first entry whose real name, and then whose
	 * fake name, equals the argument ignoring case. Returns null when nothing matches. A null
	 * argument matches nothing, because equalsIgnoreCase(null) is false.
	 */
	@com.allatori.annotations.DoNotRename
	@com.allatori.annotations.ControlFlowObfuscation("disable")
	@com.allatori.annotations.ExtensiveFlowObfuscation("disable")
	public static Disguise getRealName(String name) {
		
		for(Disguise disguise : DisguiseCMD.getDisguises()) {
			
			if(disguise.getRealname().equalsIgnoreCase(name)) {
				return disguise;
			}
			else if(disguise.getFakename().equalsIgnoreCase(name)) {
				return disguise;
			}
			
		}
		return null;
	}

}
