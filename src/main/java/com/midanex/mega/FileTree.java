/*
 * Holds documents keyed by hash and, after build(), a map from each parent to its direct children,
 * which listing, sorting, search and counting rely on. addDocument also records the ROOT and
 * TRASHBIN hashes. Documents added or removed later do not show in the child map until build()
 * runs again. Path and contact lookups walk upward through parent hashes in documents instead.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;

import com.midanex.mega.MegaDocument.DocumentType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileTree {
	/**
	 * Hash to document; build() reads the tree from this map.
	 */
	public HashMap<String, MegaDocument> documents = new HashMap<String, MegaDocument> ();
	/**
	 * Parent to its direct children, filled only by build(); a parent with no children has no
	 * entry.
	 */
	private HashMap<MegaDocument, ArrayList<MegaDocument>> tree = new HashMap<MegaDocument, ArrayList<MegaDocument>> ();
	private String rootHash;
	private String trashHash;
	
	public String getRootHash() {
		return rootHash;
	}
	
	public MegaDocument getRoot() {
    return getDocumentByHash(this.rootHash);
  }
	
	public String getTrashHash() {
		return trashHash;
	}
	
	public void addDocument(MegaDocument doc) {
		if (doc.getType() == DocumentType.ROOT) {
			rootHash = doc.getHash();
		} else if (doc.getType() == DocumentType.TRASHBIN) {
			trashHash = doc.getHash();
		}
		documents.put(doc.getHash(), doc);
	}
	
	public void removeDocument(MegaDocument doc) {
		// The document stays in the child map until the next build().
		documents.remove(doc.getHash());
	}
	
	/** needs to be called before usage to build the file tree **/
	public void build() {
		// Contacts are attached under the root, so they appear as its children and are included in
		// searches from the root.
		for (MegaDocument doc : documents.values())
			if (doc.getType() == DocumentType.CONTACT)
				doc.setParentHash(getRootHash());
		
		tree.clear();
		for (String key : documents.keySet()) {
			MegaDocument file = documents.get(key);
			String parentHash = file.getParentHash();
			// The parent is found by a linear scan, so build() costs O(n²); a document whose
			// parent hash matches nothing is left out of the tree.
			for (String key1 : documents.keySet()) {
				MegaDocument parent = documents.get(key1);
				if (parent.getHash().equals(parentHash)) {
					if (!tree.containsKey(parent))
						tree.put(parent, new ArrayList<MegaDocument>());
					tree.get(parent).add(file);
					break;
				}
			}
		}
	}
	
	public ArrayList<MegaDocument> getChildren(String parentHash) {
		// An unknown hash gives a null parent, and so an empty list.
		MegaDocument parent = documents.get(parentHash);
		return getChildrenSorted(parent);
	}
	
	/**
	 * Depth-first: each folder is followed by its own contents in sorted order; children of any
	 * other type, and everything under them, are skipped.
	 */
	public void getDescendants(MegaDocument parent, List<MegaDocument> result) {
		ArrayList<MegaDocument> children = getChildrenSorted(parent);
		for (MegaDocument child : children) {
			if (child.getType() == DocumentType.FILE) {
				result.add(child);
			} else if (child.getType() == DocumentType.FOLDER) {
				result.add(child);
				getDescendants(child, result);
			}
		}
	}
	
	/**
	 * Returns a new sorted list, so callers may change it without touching the tree.
	 */
	public ArrayList<MegaDocument> getChildrenSorted(MegaDocument parent) {
		ArrayList<MegaDocument> result = new ArrayList<MegaDocument> ();
		if (tree.containsKey(parent)) {
			for (MegaDocument child : tree.get(parent))
				result.add(child);
			Collections.sort(result, new CustomComparator());
		}
		return result;
	}

	public boolean isRootHash(String hash) {
		// Requires a ROOT document to have been added; otherwise getRootHash() is null here.
		return getRootHash().equals(hash);
	}
	
	public MegaDocument getDocumentByHash(String hash) {
		return (!documents.containsKey(hash) ? null : documents.get(hash));
	}
	
	public MegaDocument getParent(MegaDocument document) {
	  MegaDocument doc = getDocumentByHash(document.getParentHash());
	  return doc;
	}
	
	public int size() {
		return documents.size();
	}
	
	private static void log(String line) {
	  Util.log("FileTree", line);
	}
	
	/**
	 * Counts direct children only: index 0 holds folders, index 1 every other type.
	 */
	public int[] countAllChildrenCount(MegaDocument document) {
    int[] result = new int[2];
    if (!tree.containsKey(document)) {
      log("no content :( " + document.getName());
    } else {
      for (MegaDocument doc : tree.get(document))
        result[doc.getType() == DocumentType.FOLDER ? 0 : 1]++;
    }
    return result;
  }
	
	public String getAbsolutePath(MegaDocument doc) {
	  StringBuilder builder = new StringBuilder();
	  builder.insert(0, doc.getName());
	  String parentHash = doc.getParentHash();
	  int count = 0;
	  // Walks at most 100 ancestors and stops early at the root or at an unknown parent. For x.txt
	  // in folder docs under the root, the builder goes /x.txt, docs/x.txt, then /docs/x.txt.
	  while (count < 100) {
	    builder.insert(0, "/");
	    if (isRootHash(parentHash))
	      break;
	    
	    MegaDocument document = getDocumentByHash(parentHash);
	    if (document == null)
	      break;
	    builder.insert(0, document.getName());
	    parentHash = document.getParentHash();
	    count++;
	  }
	  
	  return builder.toString();
	}
	
	/** search for all files recursively in subtree rooted to root hash **/
	@SuppressLint("DefaultLocale")
	public ArrayList<MegaDocument> search(String query) {
	  // Splits on spaces and commas and lower-cases each token; a name must contain every token,
	  // so an empty query matches all documents.
	  String[] words = query.split("[ ,]"); 
    ArrayList<String> queries = new ArrayList<String> ();
    for (String word : words) {
      String token = word.trim().toLowerCase();
      if (token.length() != 0)
        queries.add(token);
    }
	  ArrayList<MegaDocument> result = searchRecursively(this.getRootHash(), queries);
	  Collections.sort(result, new CustomComparator());
	  return result;
	}
	
	@SuppressLint("DefaultLocale")
  private ArrayList<MegaDocument> searchRecursively(String root, ArrayList<String> queries) {
	  MegaDocument parent = documents.get(root);
	  ArrayList<MegaDocument> result = new ArrayList<MegaDocument> ();
	  if (tree.containsKey(parent)) {
	    for (MegaDocument doc : tree.get(parent)) {
	      boolean contains = true;
	      for (String query : queries) {
	        if (!doc.getName().toLowerCase().contains(query)) {
	          contains = false;
	          break;
	        }
	      }
        if (contains) {
          result.add(doc);
        }
        // Descends into every child, matched or not, so a match deep under an unmatched folder is
        // still found.
        result.addAll(searchRecursively(doc.getHash(), queries));
	    }
	  }
	  return result;
	}
	
	
	
	/**
	 * Folders come first, then files, then other types; documents of the same type are ordered by
	 * name, ignoring case.
	 */
	public class CustomComparator implements Comparator<MegaDocument> {
	    @Override
	    public int compare(MegaDocument o1, MegaDocument o2) {
	    	return (o1.getType() != o2.getType() ? 
	    			(o1.getType() == DocumentType.FOLDER ? -1 : (o2.getType() == DocumentType.FOLDER ? 1 : (o1.getType() == DocumentType.FILE ? -1 : 1))) :
	    			o1.getName().compareToIgnoreCase(o2.getName()));
	    }
	}

  public boolean isContactContent(MegaDocument file) {
    MegaDocument parent = file;
    // Walks upward from the document itself: reaching the root or a missing parent gives false,
    // reaching a CONTACT gives true, and running past 100 steps also gives true.
    for (int i = 0; i < 100; i++) {
      if (parent == null || isRootHash(parent.getHash()))
        return false;
      if (parent.getType() == DocumentType.CONTACT)
        return true;
      parent = getParent(parent);
    }
    return true;
  }

  public String getPath(MegaDocument document) {
    // Joins names with java.io.File up to, but not including, the first ROOT-typed ancestor, then
    // prefixes /; unlike getAbsolutePath, it has no step limit.
    File path = new File(document.getName());
    MegaDocument next = document;
    while (true) {
      next = getParent(next);
      if (next == null || next.getType() == DocumentType.ROOT)
        break;
      path = new File(next.getName(), path.getPath());
    }
    return new File("/", path.getPath()).getPath();
  }
}
