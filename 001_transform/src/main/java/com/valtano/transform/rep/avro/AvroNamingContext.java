package com.valtano.transform.rep.avro;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.avro.Schema;

/**
 * Handles naming for Avro. Avro requires that records and simple fields be named, and that they are
 * unique within their scope.
 */
public class AvroNamingContext
{
   private Stack<ParentContext>              _ancestors       = new Stack();

   /**
    * When namespaces are used, names must be fully qualified (global namespace plus namespace plus
    * name) They must be unique within the scope. Namespaces by themselves do not guarantee
    * uniqueness.
    */
   private Map<Schema.Type, Set<String>> _namedTypes      = new HashMap();

   private final String                      _globalNamespace;
   private final boolean                      _keepAvroNamesByElemPath;
   private final Map<String, AvroNames> _avroNamesByElemPath = new LinkedHashMap<>();

   /**
    * Create an AvroNamingContext that does not include a global namespace.
    */
   public AvroNamingContext()
   {
      this(null, false);
   }

   /**
    * Create an AvroNamingContext with a particular global namespace
    * @param globalNamespace a particular global namespace, may be null
    */
   public AvroNamingContext(String globalNamespace)
   {
      this(globalNamespace, false);
   }
   
   public AvroNamingContext(String globalNamespace, boolean keepAvroNamesByElemPath)
   {
      _globalNamespace = globalNamespace;
      _keepAvroNamesByElemPath = keepAvroNamesByElemPath;
   }

   /**
    * Perform pre-processing for a node in the tree such as maintaining unique names and calculating
    * internal Avro information like naming and fully qualified type names.
    *
    * @param node the node for which to derive the names
    *
    * @return the calculated Avro names for the node
    */
   public AvroNames deriveAvroNames(RuntimeElemNode node)
   {
      // The ancestor stack holds only the open chain of group containers; contexts whose node is
      // not this node's parent are popped until the parent is on top. This relies on nodes
      // arriving in depth-first document order.
      ParentContext parentContext = _ancestors.empty() ? null : _ancestors.peek();
      while (parentContext != null && !parentContext.isParent(node))
      {
         _ancestors.pop();
         // If every context is popped, the node is treated as top level with no parent context.
         parentContext = _ancestors.empty() ? null : _ancestors.peek();
      }

      String fieldName = AvroUtils.toFieldName(node);
      String uniqueFieldName = fieldName;
      int suffix = 0;
      if (parentContext != null)
      {
         // Name of field must be unique within the scope
         if (parentContext._siblingFieldNames.contains(fieldName))
         {
            // Count the siblings already using this field name
            for (String siblingFieldName : parentContext._siblingFieldNames)
            {
               if (siblingFieldName.equals(fieldName))
               {
                  suffix += 1;
               }
            }
            uniqueFieldName = fieldName + "_" + suffix;
         }
         // The base name is recorded, not the suffixed one, so that later duplicates are counted
         // correctly.
         parentContext._siblingFieldNames.add(fieldName);
      }

      AvroNames avroNames = new AvroNames();
      avroNames.fieldName = fieldName;
      avroNames.uniqueFieldName = uniqueFieldName;
      avroNames.javaClass = node.getAvroJavaClass();

      if (AvroUtils.isNamedType(node))
      {
         addNamedTypeNames(node, avroNames, parentContext, suffix);
      }
      else if (node.getGroupType() == 2)
      {
         // Inherit the namespace from the parent
         avroNames.namespace = getInheritedNamespace(parentContext);
      }

      // Only the root and group containers open a scope; leaf fields never become parents.
      if (node.isRoot() || node.isGroupContainer())
      {
         _ancestors.push(new ParentContext(node, avroNames));
      }

      if (_keepAvroNamesByElemPath)
      {
         // The key is the struct user name plus the identifying path, so the same path in two
         // structs does not collide. A repeated key overwrites the earlier entry.
         _avroNamesByElemPath.put(getKey(node), avroNames);
      }
      return avroNames;
   }

   public static String getKey(RuntimeElemNode node)
   {
      return node.getStructUserName() + node.getIdentifyingPath();
   }
   
   private void addNamedTypeNames(RuntimeElemNode node, AvroNames avroNames,
         ParentContext parentContext, int suffix)
   {
      // If the type name is specified explicitly by the user it takes precedence over what is
      // calculated. However, a generated namespace will be used if there are conflicts.

      // Name of type must be unique within the scope
      // Calculate the name of the named type and then check for uniqueness
      String savedTypeName = node.getAvroName();
      String savedTypeNamespace = node.getAvroNamespace();

      avroNames.typeName = StringUtils.isBlank(savedTypeName) ? AvroUtils.toTypeName(node)
            : savedTypeName;
      avroNames.namespace = StringUtils.isBlank(savedTypeNamespace)
            ? getInheritedNamespace(parentContext) : savedTypeNamespace;

      Schema.Type type = AvroUtils.toAvroType(node);

      // The uniqueness check is by type (record, fixed, enum)
      Set<String> names = _namedTypes.get(type);
      // Type name must be unique per type (Record)
      if (names == null)
      {
         names = new HashSet<>();
         _namedTypes.put(type, names);
      }

      // A duplicated field name (suffix > 0) always gets a generated namespace, even if the type
      // name is still free, so the type and field stay paired.
      if (names.contains(avroNames.getFullTypeName()) || (suffix > 0))
      {
         // If we do not have a unique name, we generate a namespace
         avroNames.namespace = createNamespace(node);
         // For example, with global namespace "g" and ancestors "root" and "order", a second
         // duplicate gets the namespace "g.root.order_2".
         if (suffix > 0)
         {
            avroNames.namespace += "_" + suffix;
         }
      }
      // The name is registered after any namespace change, so later nodes test against the final
      // full name.
      names.add(avroNames.getFullTypeName());
   }

   private String getInheritedNamespace(ParentContext parentContext)
   {
      return parentContext == null ? _globalNamespace : parentContext._avroNames.namespace;
   }

   /**
    * Used to maintain the context relative to parents.
    */
   private static class ParentContext
   {
      public final RuntimeElemNode _node;
      public final AvroNames       _avroNames;
      // Field names already used by the children
      public List<String>          _siblingFieldNames = new ArrayList<>();

      public ParentContext(RuntimeElemNode node, AvroNames avroNames)
      {
         _node = node;
         _avroNames = avroNames;
      }

      /**
       * Returns true when the node's nearest visible ancestor is this context's node. Invisible
       * (skipped) parents are climbed through. A null context node stands for the top level and
       * matches only a node with no parent.
       */
      public boolean isParent(BaseNode node)
      {
         if (_node == null)
         {
            if (node.getParentBaseNode() == null)
            {
               return true;
            }
            return false;
         }

         if (node.getParentBaseNode() == null)
         {
            return false;
         }

         if (_node.equals(node.getParentBaseNode()))
         {
            return true;
         }

         // Check for skipped node
         if (node.getParentBaseNode().isVisible())
         {
            return false;
         }
         return isParent(node.getParentBaseNode());
      }
   }

   public String createNamespace(RuntimeElemNode tdmNode)
   {
      StringBuilder sb = new StringBuilder();
      if (_globalNamespace != null)
      {
         sb.append(_globalNamespace);
      }
      // Stack iteration runs from bottom to top, so the names read from outermost to innermost.
      for (ParentContext parentContext : _ancestors)
      {
         // Use the unique name to ensure it is unique
         if (sb.length() > 0)
         {
            sb.append('.');
         }
         sb.append(parentContext._avroNames.uniqueFieldName);
      }
      return sb.toString();
   }

   public class AvroNames
   {
      public String fieldName;
      public String uniqueFieldName;
      public String typeName;
      public String namespace;
      public String javaClass;

      public String getFullTypeName()
      {
         // Fully qualified type name consists of namespace and type name
         return (typeName == null) || StringUtils.isBlank(namespace) ? typeName
               : namespace + '.' + typeName;
      }

      @Override
      public String toString()
      {
         StringBuilder sb = new StringBuilder();
         sb.append("[");
         if (fieldName != null)
         {
            sb.append("fieldName=");
            sb.append(fieldName);
         }
         if (uniqueFieldName != null)
         {
            sb.append(", ");
            sb.append("uniqueFieldName=");
            sb.append(uniqueFieldName);
         }
         if (typeName != null)
         {
            sb.append(", ");
            sb.append("typeName=");
            sb.append(typeName);
         }
         if (namespace != null)
         {
            sb.append(", ");
            sb.append("namespace=");
            sb.append(namespace);
         }
         if (javaClass != null)
         {
            sb.append(", ");
            sb.append("javaClass=");
            sb.append(javaClass);
         }
         sb.append("]");
         return sb.toString();
      }
   }

   public Map<String, AvroNames> getAvroNamesByElemPath()
   {
      return _avroNamesByElemPath;
   }
}
