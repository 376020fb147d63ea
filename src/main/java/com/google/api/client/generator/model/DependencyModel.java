package com.google.api.client.generator.model;

/**
 * Represents a dependency to be included in the pom.xml.
 * <p>
 * DependencyModel has a total ordering, compared lexicographically with the following ordering:
 * 
 * <ol>
 * <li>groupId
 * <li>artifactId
 * </ol>
 */
public final class DependencyModel implements Comparable<DependencyModel> {

  /**
   * Identity fields. Changing artifactId or groupId after insertion into a sorted or hashed
   * collection breaks lookup. If either is null, compareTo, equals and hashCode throw
   * NullPointerException.
   */
  public String artifactId;

  public String groupId;

  public String scope;

  public String version;

  /**
   * Compares lexicographically using the following ordering:
   * 
   * <ol>
   * <li>groupId
   * <li>artifactId
   * </ol>
   */
  @Override
  public int compareTo(DependencyModel other) {
    int result = groupId.compareTo(other.groupId);
    if (result == 0) {
      result = artifactId.compareTo(other.artifactId);
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals and compareTo. Two dependencies differing only in
    // scope or version are therefore equal.
    return artifactId.hashCode() * 31 + groupId.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof DependencyModel)) {
      return false;
    }
    DependencyModel other = (DependencyModel) obj;
    return artifactId.equals(other.artifactId) && groupId.equals(other.groupId);
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("DependencyModel [artifactId=");
    stringBuilder.append(artifactId);
    stringBuilder.append(", groupId=");
    stringBuilder.append(groupId);
    // Scope and version appear only when non-null.
    stringBuilder.append(scope != null ? ", scope=" + scope : "");
    stringBuilder.append(version != null ? ", version=" + version : "");
    stringBuilder.append("]");

    return stringBuilder.toString();
  }

}
