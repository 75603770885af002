// Stand-in for the Niagara framework's BInstallableSpec: names one installable of the registry (name, version,
// installable type and part type) without its file; as a dependency it asks for exactly that version.
package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BModulePart;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.io.BIEncodable;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/** Encoded as "installableType|partType|name|version". */
public class BInstallableSpec
  extends BComponent
  implements BIEncodable
{
  public static final Property installableName = newProperty(0, "", null);
  public String getInstallableName() { return getString(installableName); }

  public static final Property version = newProperty(0, BVersion.ZERO, null);
  public BVersion getVersion() { return (BVersion)get(version); }

  public static final Property installableType = newProperty(0, BTypeSpec.DEFAULT, null);
  public BTypeSpec getInstallableType() { return (BTypeSpec)get(installableType); }

  public static final Property partType = newProperty(0, BModulePart.TYPE.getTypeSpec(), null);

  public static final BInstallableSpec DEFAULT = new BInstallableSpec();

  public static final Type TYPE = Sys.loadType(BInstallableSpec.class);
  public Type getType() { return TYPE; }

  public static BInstallableSpec make(BInstallable inst)
  {
    return make(inst.getType().getTypeSpec(),
      inst.getPart() == null ? BModulePart.TYPE.getTypeSpec() : inst.getPart().getType().getTypeSpec(),
      inst.getInstallableName(), inst.getVersion());
  }

  private static BInstallableSpec make(BTypeSpec instType, BTypeSpec part, String name, BVersion v)
  {
    BInstallableSpec spec = new BInstallableSpec();
    spec.set(installableType, instType, null);
    spec.set(partType, part, null);
    spec.setString(installableName, name, null);
    spec.set(version, v, null);
    return spec;
  }

  /** A need for exactly this part version. */
  public BDependency asDependency()
  {
    return new BDependency(getInstallableName(), getVersion(), BVersionRelation.exact, (BTypeSpec)get(partType));
  }

  public String toString(Context cx) { return getInstallableName() + " " + getVersion().encodeToString(); }
  public String toString() { return toString(null); }

  public String encodeToString()
  {
    return getInstallableType() + "|" + get(partType) + "|" + getInstallableName() + "|" + getVersion().encodeToString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    String[] f = s.split("\\|", 4);
    if (f.length < 4) throw new IOException("not an installable spec: " + s);
    return make(BTypeSpec.make(f[0]), BTypeSpec.make(f[1]), f[2], new BVersion(f[3]));
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }
}
