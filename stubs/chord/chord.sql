-- Stand-in for the gNova CHORD cartridge functions that StructureInputCHORD's SQL calls
-- (the commercial cartridge cannot be had), built on the RDKit cartridge (Debian's
-- postgresql-15-rdkit, loaded into the database by scripts/services.sh).
-- A fingerprint here is a bit string; an unparsable structure gives NULL.

-- SMILES (isomeric) of a V2000 molfile
create or replace function molfile_to_smiles(molfile text) returns text
	language sql immutable strict as $$ select mol_to_smiles(mol_from_ctab(molfile::cstring))::text $$;

-- canonical SMILES: isomeric, or without stereo and isotopes
create or replace function cansmiles(smiles text, isomeric boolean default true) returns text
	language sql immutable strict as $$
	select case when isomeric then s else mol_to_smiles(mol_from_smiles(regexp_replace(s, '[@/\\]|(?<=\[)\d+', '', 'g')))::text end
	from (select mol_to_smiles(mol_from_smiles(smiles))::text s) t $$;

-- path fingerprint (RDKit's, folded to nbits)
create or replace function fp(smiles text, nbits int) returns bit varying
	language plpgsql immutable strict as $$
declare
	b bit varying := ('x' || encode(bfp_to_binary_text(rdkit_fp(mol_from_smiles(smiles))), 'hex'))::bit varying;
begin
	while length(b) > nbits and length(b) % 2 = 0 loop
		b := substring(b from 1 for length(b) / 2) | substring(b from length(b) / 2 + 1);
	end loop;
	return b;
end $$;

-- every bit of the query fingerprint is set in the target's (substructure screen)
create or replace function contains(target bit varying, query bit varying) returns boolean
	language sql immutable strict as $$ select (target & query) = query $$;

-- the pattern is a substructure of the SMILES; stereo is compared when the SMILES has it
create or replace function matches(smiles text, pattern text) returns boolean
	language sql immutable strict as $$
	select case when smiles ~ '[@/\\]' then substruct_chiral(mol_from_smiles(smiles), mol_from_smiles(pattern))
		else substruct(mol_from_smiles(smiles), mol_from_smiles(pattern)) end $$;

create or replace function tanimoto(fp1 bit varying, fp2 bit varying) returns float
	language sql immutable strict as $$ select bit_count(fp1 & fp2)::float / nullif(bit_count(fp1 | fp2), 0) $$;
