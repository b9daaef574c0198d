package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Manages the namespaces used by the elements of a namespace holder. Only the namespaces actually used by the
 * elements are kept in a list of namespace entries. After the namespace containers change, validateNamespaces()
 * should be invoked so that the entries get updated.
 */
public class NamespaceHolderDelegate
{

  /**
   * Entries are looked up from this index because slot 0 of the list is a placeholder; an element
   * whose namespace index is 0 has no namespace binding.
   */
  public static final int FIRST_NAMESPACE_ENTRY_INDEX = 1;

  /*
   * Index 0 is a dummy entry. The entries are validated against the current namespace containers so that they point
   * to the actual namespace nodes in the namespace container.
   */
  protected List _namespaceList;

  protected NamespaceHolder _namespaceHolder;

  // This is set because elements that have an unnamed default
  // will be namespace qualified with the default namespace
  // of the first namespace container
  protected String _defaultNamespaceUri;

  // Indicates that the system has been modified so that we need
  // to validate the namespaces
  protected boolean _needsInitialValidation;

  public NamespaceHolderDelegate(NamespaceHolder namespaceHolder)
  {
    _namespaceHolder = namespaceHolder;
    // Starts out invalid so that the first lookup through checkNeedsValidation syncs the entries
    // and captures the default namespace URI.
    makeInvalid();
  }

  /**
   * Returns the index into the _namespaceList.
   */
  public int addElemNamespace(NamespaceNode nsNode)
  {
    // The list is created lazily, so a null list means no element has been bound to a namespace
    // yet, and hasNamespaces() reports exactly that.
    if (_namespaceList == null) {
      _namespaceList = new ArrayList();

      // Create an dummy item at index 0
      NamespaceEntryNode nsEntry =
        (NamespaceEntryNode)_namespaceHolder.getBaseTypeNode().findType(NodeTypeNumbers.STRUCT_NAMESPACE_ENTRY).createNode();
      // The placeholder fills index 0 so that real entries start at 1; it has no namespace node
      // and is never matched, marked used or validated, since every scan starts at 1.
      nsEntry.setNamespaceUri("___osdtDummy___");
      nsEntry.setUsed(false);
      _namespaceList.add(nsEntry);
    }

    // See if it already exists
    int len = _namespaceList.size();
    // Entries are shared by URI, so binding two elements to the same URI returns the same index;
    // the first entry with a matching URI wins.
    for (int i = 1; i < len; i++) {
      NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
      if ((nsEntry.getNamespaceUri()).equals(nsNode.getNamespaceUri())) {
        return i;
      }
    }

    NamespaceEntryNode nsEntry =
      (NamespaceEntryNode)_namespaceHolder.getBaseTypeNode().findType(NodeTypeNumbers.STRUCT_NAMESPACE_ENTRY).createNode();
    nsEntry.setNsNode(nsNode);
    nsEntry.setNamespaceUri(nsNode.getNamespaceUri());
    nsEntry.setNamespacePrefix(nsNode.getPrefix());
    _namespaceList.add(nsEntry);
    // The new entry's index is the list size minus one, for example 3 when the placeholder and two
    // entries came before it.
    return (_namespaceList.size() - 1);
  }

  public NamespaceNode getElemNamespace(NamespaceHolderElem nsHolderElem)
  {
    int nsIndex = nsHolderElem.getNamespaceIndex();
    if (nsIndex == 0) {
      return null;
    }

    // This can be null while parsing an editor
    if (_namespaceList == null) {
      return null;
    }

    // nsIndex must be a valid index into the list; a stale index left over from a different list
    // throws IndexOutOfBoundsException.
    NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(nsIndex);
    // Validation runs after the entry is fetched but before its node is read, so a revalidation
    // can still replace the node returned here.
    checkNeedsValidation(nsHolderElem);
    return nsEntry.getNsNode();
  }

  public String getElemNamespaceUri(NamespaceHolderElem nsHolderElem, boolean ignoreDefault)
  {
    NamespaceNode nsNode = getElemNamespace(nsHolderElem);

    // An element with no namespace, or bound to a default namespace, is treated as being in the
    // first container's default namespace when the rep puts unnamed elements in the default
    // namespace.
    if (isUnnamedDefault(nsNode, nsHolderElem)) {
      if (ignoreDefault) {
        return null;
      }
      checkNeedsValidation(nsHolderElem);
      return _defaultNamespaceUri;
    }

    if (nsNode != null) {
      return nsNode.getNamespaceUri();
    }
    return null;
  }

  public static String getNamespacePrefix(Map<String, NamespaceNode> nsNodeMap,
    String namespaceUri)
  {
    NamespaceNode nsNode = nsNodeMap.get(namespaceUri);
    if (nsNode != null) {
      return nsNode.getPrefix();
    }
    return null;
  }

  public static String makeQName(NamespaceHolderElem nsHolderElem,
    Map<String, NamespaceNode> nsNodeMap, String namespaceUri, String suffix)
  {

    // The element's own URI is used only when no URI is passed in and the element is bound (index
    // not 0) and a prefix map exists; the local name is returned unqualified when no prefix is
    // found.
    if ((nsHolderElem.getNamespaceIndex() != 0 && nsNodeMap != null)
      || (namespaceUri != null)) {
      if (namespaceUri == null) {
        namespaceUri = nsHolderElem.getNamespaceUri();
      }
      String prefix = null;
      if (nsNodeMap != null) {
        prefix = getNamespacePrefix(nsNodeMap, namespaceUri);
      }
      if (prefix == null) {
        return suffix;
      }
      return prefix + ":" + suffix;
    }
    return suffix;
  }

  /**
   * Make the element name with the given namespace.
   */
  private static String makeQName(NamespaceNode nsNode, String localname)
  {
    String prefix = nsNode.getPrefix();
    if (prefix == null) {
      return localname;
    }
    return prefix + ":" + localname;
  }

  /**
   * This determines if a name on a particular reference has to have a ns: in front of it or not.
   */
  protected boolean isUnnamedDefault(NamespaceNode nsNode, NamespaceHolderElem refNode)
  {
    XmlRepRuntimeImpl xmlRep = _namespaceHolder.getXmlRepRuntime(refNode);
    // The value 1 from getUnnamedElemsNamespace() is the only one that makes unqualified names
    // default-namespaced; any other value, or no rep, means a prefix is needed.
    if ((xmlRep != null)
      && (xmlRep.getUnnamedElemsNamespace() == 1)
      && ((nsNode == null) || (nsNode.isDefault()))) {
      // The no entry on a name means the name is assumed to be in the
      // default namespace
      return true;
    }
    return false;
  }

  /**
   * Returns the name qualified with the namespace prefix of the given element, if any.
   */
  public String getElemQName(String localname, NamespaceHolderElem refNode)
  {
    int nsIndex = refNode.getNamespaceIndex();
    if (nsIndex == 0) {
      return localname;
    }

    // This can be null while parsing an editor
    if (_namespaceList == null) {
      return localname;
    }

    NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(nsIndex);
    checkNeedsValidation(refNode);

    NamespaceNode nsNode = nsEntry.getNsNode();
    if (nsNode != null) {
      if (isUnnamedDefault(nsNode, refNode)) {
        return localname;
      }
      return makeQName(nsNode, localname);
    }

    // An entry whose node was never resolved is shown with its URI wrapped in '?' characters, for
    // example "?urn:x?:name", so the unresolved binding is visible.
    return '?' + nsEntry.getNamespaceUri() + '?' + ':' + localname;
  }

  /**
   * This function is used to obtain the namespace containers to which this element is bound.
   */
  public List<NamespaceContainerNode> getNamespaceContainerNodes(XmlRepRuntimeImpl xmlRep)
  {
    // Callers that need the containers get a DesignException instead of null, so both a missing
    // rep and an empty container list fail loudly.
    if (xmlRep == null) {
      throw new DesignException(112,
        ElemNode.NSCHECK_NO_REP_MSG + _namespaceHolder);
    }
    if ((xmlRep.getNamespaceContainers() == null)
      || (xmlRep.getNamespaceContainers().size() == 0)) {
      throw new DesignException(113,
        Messages.NamespaceHolderDelegate_NameWithPrefixNeedsNSC);
    }

    return xmlRep.getNamespaceContainers();
  }

  /**
   * Checks to make sure a particular prefix is valid.
   */
  public NamespaceNode checkNamespacePrefix(NamespaceHolderElem nsHolderElem, String prefix,
    XmlRepRuntimeImpl xmlRep)
  {
    if (prefix == null) {
      // Binding to default namespace
      nsHolderElem.setNamespaceIndex(0);
      return null;
    }

    NamespaceNode nsNode = null;
    // Containers are searched in list order and the first one that defines the prefix wins, so an
    // earlier container shadows the same prefix in later ones.
    for (NamespaceContainerNode nsCont : getNamespaceContainerNodes(xmlRep)) {
      nsNode = nsCont.findNamespaceByPrefix(prefix);
      if (nsNode != null) {
        break;
      }
    }
    if (nsNode == null) {
      String error =
        NLS.bind(Messages.NamespaceHolderDelegate_PrefixNotFoundInNSC, prefix,
          getNamespaceContainerNodes(xmlRep).toString());
      throw new DesignException(114, error);
    }
    // Binding always goes through addElemNamespace, so rebinding to a URI that is already present
    // reuses its entry.
    nsHolderElem.setNamespaceIndex(addElemNamespace(nsNode));
    return nsNode;
  }

  /**
   * Find the NamespaceNode by its URI.
   */
  public NamespaceNode findNamespaceByUri(String namespaceUri, XmlRepRuntimeImpl xmlRep)
  {
    for (NamespaceContainerNode nsCont : getNamespaceContainerNodes(xmlRep)) {
      NamespaceNode nsNode;
      if ((nsNode = nsCont.findNamespaceByUri(namespaceUri)) != null) {
        return nsNode;
      }
    }
    return null;
  }

  /**
   * Find the NamespaceNode by the namespace prefix.
   */
  public NamespaceNode findNamespaceByPrefix(String namespacePrefix,
    XmlRepRuntimeImpl xmlRep)
  {
    for (NamespaceContainerNode nsCont : getNamespaceContainerNodes(xmlRep)) {
      NamespaceNode nsNode;
      if ((nsNode = nsCont.findNamespaceByPrefix(namespacePrefix)) != null) {
        return nsNode;
      }
    }
    return null;
  }

  /**
   * Checks to make sure a particular namespace URL is valid, also obtains and updates the NsEntryNode for this node.
   */
  public NamespaceNode checkNamespaceUri(NamespaceHolderElem nsHolderElem,
    String namespaceUri, XmlRepRuntimeImpl xmlRep)
  {
    if (namespaceUri == null) {
      // There should be no namespace for this
      nsHolderElem.setNamespaceIndex(0);
      return null;
    }

    NamespaceNode nsNode = findNamespaceByUri(namespaceUri, xmlRep);
    if (nsNode == null) {
      String error =
        NLS.bind(Messages.NamespaceHolderDelegate_NamespaceUrlNotFound, new Object[] {
          namespaceUri, getNamespaceContainerNodes(xmlRep), nsHolderElem});
      throw new DesignException(115, error);
    }
    nsHolderElem.setNamespaceIndex(addElemNamespace(nsNode));
    return nsNode;
  }

  /**
   * Splits the given qualified name into its prefix and local name, binds the namespace of the prefix to the element
   * and returns the local name.
   */
  public String checkName(NamespaceHolderElem nsHolderElem, String name,
    XmlRepRuntimeImpl xmlRep)
  {
    String prefix = XmlUtils.qNameToPrefix(name);
    String localname = XmlUtils.qNameToLocalName(name);
    checkNamespacePrefix(nsHolderElem, prefix, xmlRep);
    return localname;
  }

  /**
   * Makes up the element name (qualified if necessary)
   */
  public String checkName(NamespaceHolderElem nsHolderElem, String localname,
    String namespaceUri, XmlRepRuntimeImpl xmlRep)
  {

    // A null URI clears the binding (index 0) and gives the bare local name; an unknown URI throws
    // instead of leaving the element partly bound.
    NamespaceNode nsNode = checkNamespaceUri(nsHolderElem, namespaceUri, xmlRep);
    if (nsNode == null) {
      return localname;
    }

    return makeQName(nsNode, localname);
  }

  public boolean hasNamespaces()
  {
    if (_namespaceList != null) {
      return true;
    }
    return false;
  }

  public void makeInvalid()
  {
    _needsInitialValidation = true;
  }

  /**
   * Called when the namespace container has changed and we don't know if this namespace container is bound to this
   * object or not. If we find it bound, we force a revalidation.
   */
  public void makeInvalidForNamespaceContainer(IFile nsContainerFile)
  {
    if (_namespaceList == null) {
      return;
    }

    int len = _namespaceList.size();
    // Only entries that resolved to a node can be matched against the file; an unresolved entry
    // cannot trigger revalidation here.
    for (int i = 1; i < len; i++) {
      NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
      // We don't actually know if this container has changed or not
      // since somebody may have forgotten to do a revalidate, so just
      // mark this as invalid when we can't tell if something has
      // changed or not.
      if ((nsEntry.getNsNode() != null)
        && (nsEntry.getNsNode().getNamespaceContainer().getResource().equals(nsContainerFile))) {
        _needsInitialValidation = true;
        break;
      }
    }
  }

  protected void checkNeedsValidation(BaseNode refNode)
  {
    // Validation is deferred until a lookup needs it and is skipped while no rep is available, so
    // the invalid flag stays set until a rep can be found.
    if (_needsInitialValidation) {
      XmlRepRuntimeImpl xmlRepNode = _namespaceHolder.getXmlRepRuntime(refNode);
      if (xmlRepNode != null) {
        validateNamespaces(null, xmlRepNode);
      }
    }
  }

  public void markNamespaceUsed(int namespaceIndex)
  {
    if (namespaceIndex == 0) {
      return;
    }

    // This can be null during parsing of an editor
    if (_namespaceList == null) {
      return;
    }

    // Used flags drive validateNamespaces: only entries marked used are re-resolved against the
    // containers.
    NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(namespaceIndex);
    nsEntry.setUsed(true);
  }

  /**
   * Marks all namespace entries in the list as unused.
   */
  public void resetAllUsed()
  {
    if (_namespaceList == null) {
      return;
    }

    int len = _namespaceList.size();
    for (int i = 1; i < len; i++) {
      NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
      nsEntry.setUsed(false);
    }
  }

  public boolean areAnyUsed()
  {
    if (_namespaceList == null) {
      return false;
    }

    int len = _namespaceList.size();
    for (int i = 1; i < len; i++) {
      NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
      if (nsEntry.isUsed()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Capture the default namespace URI of the first namespace container.
   */
  public void setupDefaultNamespaceUri(XmlRepRuntimeImpl xmlRep)
  {
    if ((xmlRep.getNamespaceContainers() == null)
      || (xmlRep.getNamespaceContainers().size() == 0)) {
      return;
    }

    // Only the first container's default namespace is captured; defaults in the other containers
    // are ignored.
    _defaultNamespaceUri =
      xmlRep.getNamespaceContainers().get(0).getDefaultNamespaceUri();
  }

  /**
   * Revalidates this element's namespace list against the current namespace containers. The used entries are kept and
   * brought in sync with the namespace containers rather than cleared.
   */
  public void validateNamespaces(ExecutionStatusInternal results,
    XmlRepRuntimeImpl xmlRep)
  {
    // If we don't have any namespaces, we still need to
    // store away the default namespace URI

    if (_namespaceList != null) {
      // Has namespace entries, these need to be validated.
      if ((xmlRep.getNamespaceContainers() == null)
        || (xmlRep.getNamespaceContainers().size() == 0)) {
        // With entries but no containers, the method returns before clearing
        // _needsInitialValidation, so validation is retried on the next lookup.
        if (results != null) {
          results.addItem(IStatus.ERROR, 409);
        }
        return;
      }
      setupDefaultNamespaceUri(xmlRep);
      int len = _namespaceList.size();
      for (int i = 1; i < len; i++) {
        NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);

        // Now validate the entry so that URI and prefix stay in sync with
        // what is in the namespace container
        if (nsEntry.isUsed()) {
          NamespaceNode nsNode = findNamespaceByUri(nsEntry.getNamespaceUri(), xmlRep);
          // Falling back to the prefix lets an entry follow a container whose URI changed but
          // whose prefix stayed the same.
          if (nsNode == null) {
            // Not found see if the prefix is used
            nsNode = findNamespaceByPrefix(nsEntry.getNamespacePrefix(), xmlRep);
            if (nsNode == null) {
              if (results != null) {
                StatusItemInternal re =
                  results.addItem(IStatus.ERROR, 410);
                re.setText(NLS.bind(
                  Messages.NamespaceHolderDelegate_NamespaceContainerUriPrefix,
                  new Object[] {getNamespaceContainerNodes(xmlRep),
                    nsEntry.getNamespaceUri(), nsEntry.getNamespacePrefix()}));
              }
              // An entry that cannot be resolved keeps its old node and values; only a status item
              // records the failure, when results are given.
              continue;
            }
          }
          // Ensure entry matches the namespace node
          nsEntry.setNsNode(nsNode);
          boolean modified = false;
          if (!StringUtils.equals(nsEntry.getNamespaceUri(), nsNode.getNamespaceUri())) {
            nsEntry.setNamespaceUri(nsNode.getNamespaceUri());
            modified = true;
          }
          // The prefix is compared with nsNode.getName(), while addElemNamespace stores
          // getPrefix().
          if (!StringUtils.equals(nsEntry.getNamespacePrefix(), nsNode.getName())) {
            nsEntry.setNamespacePrefix(nsNode.getName());
            modified = true;
          }
          if (modified) {
            // The holder is saved only when the URI or prefix actually changed, so a validation
            // that changes nothing does not mark it modified.
            _namespaceHolder.modifiedAndConditionalSave();
          }
        }
      }
    } else if (_needsInitialValidation) {
      setupDefaultNamespaceUri(xmlRep);
    }

    _needsInitialValidation = false;
  }

  public void doExport(ImportExportContext context, String objectName)
    throws IOException
  {
    if (_namespaceList != null) {
      int len = _namespaceList.size();
      // The export starts at index 0 so that the placeholder is written too; doImport reads
      // entries back in order, which keeps every element's index pointing at the same entry.
      for (int i = 0; i < len; i++) {
        context.exportObject(_namespaceList.get(i), objectName);
      }
    }
  }

  public void doImport(ImportExportContext context, String objectName)
    throws IOException
  {
    // Importing nothing leaves the list null, which matches the state before any namespace was
    // added.
    _namespaceList = null;
    BaseNode nsListEntry;
    while ((nsListEntry = (BaseNode)context.importObject(objectName)) != null) {
      if (_namespaceList == null) {
        _namespaceList = new ArrayList();
      }
      _namespaceList.add(nsListEntry);
    }
  }
}
